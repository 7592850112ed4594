package com.calculator.Cadenas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Radio list of the face-down actions: 0 closes the app, 1 opens another app, 2 opens a website.
 * The argument "position" is checked first; OK hands the chosen position to the host activity.
 */
public class AlertDialogRadio extends DialogFragment {

	/** The host activity gets the chosen position when OK is pressed. */
	public interface AlertPositiveListener {
		public void onPositiveClick(int position);
	}

	AlertPositiveListener alertPositiveListener;
	int position = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement AlertPositiveListener; otherwise this cast throws
		// ClassCastException on attach.
		alertPositiveListener = (AlertPositiveListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment must be given arguments. getArguments() is null without them, and this line
		// then throws.
		position = getArguments().getInt("position", 0);
		CharSequence[] options = getResources().getStringArray(R.array.face_down_actions);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Face down action");
		builder.setSingleChoiceItems(options, position, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only remembered here; the listener hears of the choice only on OK, and CANCEL
				// passes nothing.
				position = which;
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertPositiveListener.onPositiveClick(position);
			}
		});
		builder.setNegativeButton("CANCEL", null);
		return builder.create();
	}
}
