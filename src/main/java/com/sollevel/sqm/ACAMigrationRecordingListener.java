/*
 * Listens for ACA migration recording events. For each non-null event it starts a new
 * AcaMigrationRecordTask with a CREATE action, the event payload and the context given at
 * construction.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.OMAcaMigrationRecordingEvent;
import com.sollevel.receiver.OMEventReceiver;

public class ACAMigrationRecordingListener extends OMEventReceiver<OMAcaMigrationRecordingEvent> {
	private final Context context;

	public ACAMigrationRecordingListener(Context ctx) {
		context = ctx;
	}

	@Override
	public void onEvent(OMAcaMigrationRecordingEvent evt) {
		if (evt != null) {
			AcaMigrationRecordTask recordTask = new AcaMigrationRecordTask(SQMHelper.EnumAction.CREATE, evt.getPayload(), context);
			recordTask.start();
		}
	}
}
