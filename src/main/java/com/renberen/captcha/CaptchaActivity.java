/*
 * Shows a math captcha image, checks the user's typed answer and reports the outcome through a
 * callback object passed in the launching intent. onCreate builds the views, reads the extras and
 * starts a five-minute countdown. submitAnswer, the close button and the timer can each deliver
 * SUCCESS, FAILED or TIMEOUT and then set the shared finished flag. onDestroy checks that flag, so
 * a screen closed any other way still reports FAILED.
 */
package com.renberen.captcha;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import app.resources2.IdRes;
import com.mazuma.wifi.R;
import app.resources2.StringRes;

import com.renberen.log.Logger;

public class CaptchaActivity extends Activity
{
    public static String EXTRA_CAPTCHA_RESULT = "com.renberen.captcha.EXTRA_CAPTCHA_RESULT";
    public static String EXTRA_NETWORK_NAME = "com.renberen.captcha.EXTRA_NETWORKNAME";
    public static String EXTRA_MAX_RETRY = "com.renberen.captcha.EXTRA_MAXRETRY";
    public static String EXTRA_LOGGER = "com.renberen.captcha.EXTRA_LOGGER";

    /**
     * The captcha expires after 300 s (five minutes); the 20 s tick only paces the countdown,
     * since onTick does nothing.
     */
    private static final int CAPTCHA_TIMEOUT = 300*1000; // ms
    private static final int CAPTCHA_TIMER_TICK = 20*1000; // ms

    private ImageView captchaImage;
    private ImageView doneButton;
    private ImageView closeButton;
    private TextView errorText;
    private EditText answerInput;
    private ImageView refreshButton;

    private MathCaptcha captcha;

	/**
	 * maxAttempts is only the fallback for maxRetry when the intent has no retry extra; attempt
	 * counts answers from 1 and submitAnswer compares it with maxRetry.
	 */
	private int maxAttempts = 5;
	private int attempt = 1;

    private CaptchaTimer timer;

    private Logger logger;

    private int maxRetry;

    /**
     * Set once a result has been handed to the callback, so cancelAndFailIfPending in onDestroy
     * does not send a FAILED after SUCCESS, FAILED or TIMEOUT.
     */
    private boolean finished = false;

    // closes the screen when the authenticator that launched it logs off
    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Finishing here leads to onDestroy, where a callback still without a result gets
            // FAILED.
            finish();
        }
    };

    /**
     * Back does nothing, so the user leaves only by an answer, the close button, the timeout or
     * the dismiss broadcast.
     */
    @Override
    public void onBackPressed()
    {
        // Ignore the back press event
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
    }
	
	/**
	 * With the default maxRetry of 5, each of the first four wrong answers shows the error, clears
	 * the input, draws a new captcha and raises attempt. The fifth wrong answer raises attempt to
	 * 6, which exceeds 5 and ends with FAILED. With maxRetry 0 or 1, the first wrong answer
	 * already fails.
	 */
	private void submitAnswer(final OnCaptchaResultCallback iStatusCallback)
	{
		String aInput = answerInput.getText().toString();
		boolean aResult = captcha.checkAnswer(aInput);

		logMessage(logger, "user input answer is " + aInput);

        if (!aResult && attempt <= maxRetry)
		{
            errorText.setVisibility(View.VISIBLE);
            answerInput.getText().clear();
            refreshCaptcha();
			attempt++;
        }

		OnCaptchaResultCallback.Result aState = null;

		if (aResult)
		{
            logMessage(logger, "captcha success");
			timer.cancel();
			aState = OnCaptchaResultCallback.Result.SUCCESS;
		}
		else if (attempt>maxRetry)
		{
            logMessage(logger, "captcha failed after max attempts");
			timer.cancel();
			aState = OnCaptchaResultCallback.Result.FAILED;
		}

		// A final result hides the error text and is reported only if a callback was passed; the
		// activity finishes either way.
		if (aState!=null)
		{
            errorText.setVisibility(View.INVISIBLE);

			if (iStatusCallback!=null)
            {
                iStatusCallback.onCaptchaResult(aState);
                finished = true;
            }

			finish();
		}
	}

    private void logMessage(Logger iLogger, String iMessage)
    {
        if(iLogger != null)
        {
            iLogger.info(iMessage);
        }
    }

    /**
     * Replaces the captcha, so an answer to the previous image no longer matches; the image view
     * is sized to twice the captcha's width and height and centered.
     */
    private void refreshCaptcha()
    {
        captcha = new MathCaptcha(300, 100, MathCaptcha.MathOptions.PLUS_MINUS);
        captchaImage.setImageBitmap(captcha.image);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(captcha.width * 2, captcha.height * 2);
        layoutParams.gravity = Gravity.CENTER;
        captchaImage.setLayoutParams(layoutParams);
    }
	
	@Override
	public void onCreate(Bundle iInstance)
	{
	    super.onCreate(iInstance);
        setContentView(R.layout.captcha_view);
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter("com.renberen.DISMISS_CAPTCHA"));

        captchaImage = (ImageView)findViewById(IdRes.imageView1);
        
        doneButton = (ImageView) findViewById(IdRes.buttonDone);
        closeButton = (ImageView) findViewById(IdRes.buttonClose);
        errorText = (TextView) findViewById(IdRes.errorTextView);
        answerInput = (EditText) findViewById(IdRes.inputTextView1);
        refreshButton = (ImageView) findViewById(IdRes.buttonRefresh);

		refreshButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
            {
                refreshCaptcha();
			}
		});

		setTitle(StringRes.captcha);
		
		Intent aIntent = getIntent();
		String aNetworkName = aIntent.getStringExtra(EXTRA_NETWORK_NAME);
		((TextView)findViewById(IdRes.text_description)).
				setText(String.format(getString(StringRes.captcha_description), aNetworkName == null ? "" : aNetworkName));

		final OnCaptchaResultCallback aStatusCallback = (OnCaptchaResultCallback)aIntent.getParcelableExtra(EXTRA_CAPTCHA_RESULT);
        // Falls back to maxAttempts (5) when the launcher sets no retry count.
        maxRetry = aIntent.getIntExtra(EXTRA_MAX_RETRY, maxAttempts);
        logger = (Logger)aIntent.getParcelableExtra(EXTRA_LOGGER);
        // The logger is set statically on CaptchaBase before refreshCaptcha below builds the first
        // captcha.
        CaptchaBase.setLogger(logger);
        
	    refreshCaptcha();

		answerInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Consumes every Done action but submits only when it comes from the answer field;
				// other actions are left unhandled.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					if (v == answerInput)
					{
						submitAnswer(aStatusCallback);
						hideKeyboard();
					}
					return true;
				}
				return false;
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
            {
                logMessage(logger, "user clicked (Close)");
				hideKeyboard();
				// Without a callback nothing is reported, and the timer is left for onDestroy to
				// cancel.
				if (aStatusCallback!=null)
                {
                    timer.cancel();
                    aStatusCallback.onCaptchaResult(OnCaptchaResultCallback.Result.FAILED);
                    finished = true;
                }
				finish();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
            {
				submitAnswer(aStatusCallback);
				hideKeyboard();
			}
		});
		
        // Started last, once the callback is known; onFinish reports TIMEOUT after 300 s unless a
        // result or onDestroy cancels it first.
        timer = new CaptchaTimer(CAPTCHA_TIMEOUT, CAPTCHA_TIMER_TICK, aStatusCallback);
        timer.start();
	}

    @Override
    protected void onDestroy()
    {
        logMessage(logger, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
        // Sends FAILED if a callback exists and no result was delivered yet, for example after the
        // dismiss broadcast, then stops the countdown.
        timer.cancelAndFailIfPending();
        super.onDestroy();
    }

    /**
     * <p>This countdown timer runs for CAPTCHA_TIMEOUT milliseconds, ticking once every
     * CAPTCHA_TIMER_TICK milliseconds. At the end of the timer, its onFinish() method reports a timeout
     * and finishes this Activity.</p>
     */
    private class CaptchaTimer extends CountDownTimer
    {
        private OnCaptchaResultCallback callback;

        private CaptchaTimer(long iNumber, long iStep, OnCaptchaResultCallback iCallback)
        {
            super(iNumber, iStep);
            callback = iCallback;
        }

        private void cancelAndFailIfPending()
        {
            if (callback!=null && !finished)
            {
                logMessage(logger, "captcha destroyed, sending failed result");
                callback.onCaptchaResult(OnCaptchaResultCallback.Result.FAILED);
            }
            cancel();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            if (callback!=null)
            {
                callback.onCaptchaResult(OnCaptchaResultCallback.Result.TIMEOUT);
                finished = true;
            }
            logMessage(logger, "captcha timeout, finishing activity");
            finish();
        }
    }
}
