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

	private int messageResId;
	private int positiveButtonResId;
	private DialogInterface.OnClickListener positiveClickListener;

	/**
	 * Arguments are kept in plain fields, not in a Bundle, so they are lost if the framework
	 * recreates the fragment after a configuration change.
	 */
	public static LocationDialog newInstance(int messageResId, int positiveButtonResId, DialogInterface.OnClickListener positiveClickListener) {
		LocationDialog dialog = new LocationDialog();
		dialog.messageResId = messageResId;
		dialog.positiveButtonResId = positiveButtonResId;
		dialog.positiveClickListener = positiveClickListener;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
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
