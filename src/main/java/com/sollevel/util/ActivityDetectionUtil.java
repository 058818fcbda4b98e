package com.sollevel.util;

import android.content.Context;

import com.sollevel.constants.EnumActivityType;
import com.sollevel.events.DeviceMovingEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.osplugin.activity.ActivityDetection;
import com.sollevel.receiver.OMEventReceiver;

import app.event.EventCenter;

import java.util.List;

// Tracks whether the device is moving, based on the detected activities

public class ActivityDetectionUtil {

	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static final String LC = "OM.ActivityDetectionUtil";

	private static Context context;
	private static DetectedActivity currentActivity;
	private static boolean moving;
	private static ActivityUpdateReceiver receiver;
	// * Confidence thresholds for the most probable and the second activity
	private static int highConfidenceThreshold = 50;
	private static int lowConfidenceThreshold = 40;
	
	// * Config level deciding which activities count as moving. 
	private static int movingConfigLevel = 1;
	// 0: walking, running, on bicycle and in vehicle,
	// 1: running, on bicycle and in vehicle,
	// 2: on bicycle and in vehicle,
	// 3: in vehicle only
	
	// * checks if the confidence is at least the threshold value
	private static boolean isAtLeast(int confidenceValue, int threshold) {
		return confidenceValue >= threshold;
	}
	
	/**
	 * Levels are cumulative, so a higher movingConfigLevel needs a faster activity; with level 2
	 * only ON_BICYCLE and IN_VEHICLE count. Null or any other type is never moving.
	 */
	private static boolean isAllowedActivity(EnumActivityType activity) {

		if (activity != null) {
			switch (activity) {
			case WALKING:
				if (movingConfigLevel == 0)
					return true;
				break;
			case RUNNING:
				if (movingConfigLevel <= 1)
					return true;
				break;
			case ON_BICYCLE:
				if (movingConfigLevel <= 2)
					return true;
				break;
			case IN_VEHICLE:
				if (movingConfigLevel <= 3)
					return true;
				break;
			default:
			}
		}
		return false;
	}
	
	/**
	 * The top activity counts at 50 or more; if it fails, the second entry of probableActivities
	 * counts at 40 or more. Example: RUNNING at 45 fails, then IN_VEHICLE second at 42 makes the
	 * device moving.
	 */
	private static boolean isActivityMoving(DetectedActivity activeActivity, List<DetectedActivity> probableActivities) {

		boolean activityFlag = false;

		if (activeActivity == null) {
			Logger.error(LC, "activity not available");
			return false;
		}
		EnumActivityType activity = activeActivity.getActivityType();
		int confidence = activeActivity.getConfidence();
		
		activityFlag = isAllowedActivity(activity) && isAtLeast(confidence, highConfidenceThreshold);
		
		// Index 1 is taken as the second most probable activity, so lists with fewer than two
		// entries give no fallback.
		if (probableActivities != null && probableActivities.size() > 1) {
			DetectedActivity activity2 = probableActivities.get(1);
			Logger.debug(LC, "second activity",activity2.getActivityType());
			if (!activityFlag) {
				activityFlag = isAllowedActivity(activity2.getActivityType()) && isAtLeast(activity2.getConfidence(), lowConfidenceThreshold);
			}
		}

		return activityFlag;
	}
	
	private static class ActivityUpdateReceiver extends
			OMEventReceiver<OMActivityUpdateEvent> {
		@Override
		public void onEvent(OMActivityUpdateEvent event) {
			// The update is broadcast even when the moving state has not changed.
			currentActivity = event.getDetectedActivity();
			List<DetectedActivity> activities = event.getProbableActivities();
			// event.getDetectedActivity() must not be null here, since toString() is called on it
			// before the null check in isActivityMoving.
			Logger.debug(LC, "Activity received!", event.getDetectedActivity().toString());
			moving = isActivityMoving(currentActivity, activities);
			Logger.info(LC, "moving:", moving);
			EventCenter.getInstance().broadcast(new DeviceMovingEvent(moving));
		}
	}

	/**
	 * Must run before uninitialize, which stops detection with the context stored here and
	 * unsubscribes this receiver.
	 */
	public static void init(Context context) {
		ActivityDetectionUtil.context = context;
		receiver = new ActivityUpdateReceiver();
		EventCenter.getInstance().subscribe(OMActivityUpdateEvent.class, receiver);
	}

	public static boolean isMoving() {
		return moving;
	}

	/**
	 * Values above 3 leave no activity counted as moving; negative values behave like 0.
	 */
	public static void setMovingConfigFlag(int movingConfig) {
		movingConfigLevel = movingConfig;
	}

	public static void startDetection(Context context) {
		if (ActivityDetection.getInstance(context).startDetection()) {
			moving = false; // set to not-moving, since we are in the process
							// of gathering data.
		}
	}

	public static void stopDetection(Context context) {
		if (ActivityDetection.getInstance(context).stopDetection()) {
			moving = false; // set to false, since we are no longer gathering
							// data.
		}
	}

	/**
	 * moving is cleared before stopping, so isMoving reports false even if stopDetection fails.
	 */
	public static void uninitialize() {
		moving = false;
		stopDetection(context);
		EventCenter.getInstance().unsubscribe(receiver);
	}
}
