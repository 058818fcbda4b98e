package com.weldezo.flow.finder.nearby;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shows a message with one caller-supplied action button and a cancel button that only dismisses.
 */
public class LocationDialog extends DialogFragment {

	private static final String ARG_MESSAGE_RES_ID = "messageResId";
	private static final String ARG_POSITIVE_BUTTON_RES_ID = "positiveButtonResId";

	private int messageResId;
	private int positiveButtonResId;
	private DialogInterface.OnClickListener positiveClickListener;

	/**
	 * Resource ids are kept in the arguments Bundle so they survive recreation; the click listener
	 * is kept in a plain field and is lost if the framework recreates the fragment after a configuration change.
	 */
	public static LocationDialog newInstance(int messageResId, int positiveButtonResId, DialogInterface.OnClickListener positiveClickListener) {
		LocationDialog dialog = new LocationDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_MESSAGE_RES_ID, messageResId);
		args.putInt(ARG_POSITIVE_BUTTON_RES_ID, positiveButtonResId);
		dialog.setArguments(args);
		dialog.positiveClickListener = positiveClickListener;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		messageResId = getArguments().getInt(ARG_MESSAGE_RES_ID);
		positiveButtonResId = getArguments().getInt(ARG_POSITIVE_BUTTON_RES_ID);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(messageResId);
		builder.setPositiveButton(positiveButtonResId, positiveClickListener);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// show() displays the dialog here, while the fragment also shows the returned dialog.
		return builder.show();
	}
}
