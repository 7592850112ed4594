/*
 * Shows the saved security question and checks the typed answer. A right answer starts the screen
 * that sets a new pattern or a new password and waits for its result. This screen finishes with
 * RESULT_OK only when that screen returns RESULT_OK, so backing out of it leaves this form open
 * for another try. When no question is saved, the form is hidden.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.Utils;
import secret.applock.lockpattern.LockPatternActivity;

/**
 * Recovers a forgotten password or pattern with the security question saved at the first start.
 * The pattern screen's "forgot pattern" sends isFromReset: a right answer then creates a new app
 * lock pattern. From the calculator (long press on "=") a right answer sets a new vault password.
 */
public class ResetActivity extends Activity {

	/**
	 * These two request codes tell the two possible results apart in onActivityResult.
	 */
	private static final int REQ_NEW_PATTERN = 201;
	private static final int REQ_NEW_PASSWORD = 202;

	SharedPreferences prefs;
	boolean isFromReset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once; it chooses both the header text and which screen a right answer opens.
		isFromReset = getIntent().getBooleanExtra("isFromReset", false);

		Utils.getStaticNightMode(this);
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
		TextView tvQuestion = (TextView) findViewById(R.id.tvQuestion);
		final EditText etAnswer = (EditText) findViewById(R.id.etAnswer);
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		tvHeader.setTypeface(Utils.tf);
		tvQuestion.setTypeface(Utils.tf);
		etAnswer.setTypeface(Utils.tf);
		btnSubmit.setTypeface(Utils.tf);
		tvHeader.setText(isFromReset ? "Reset Pattern" : "Reset Password");

		// Only a missing key counts as no question; a saved empty string would still be shown with
		// the form.
		final String question = prefs.getString("seq_question", null);
		if (question == null) {
			tvQuestion.setText("You did not save any security question, so the password cannot be reset.");
			etAnswer.setVisibility(View.GONE);
			btnSubmit.setVisibility(View.GONE);
		} else {
			tvQuestion.setText(question);
		}

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both sides are trimmed and compared ignoring case, so " Paris " matches a saved
				// "paris". A missing seq_answer gives "", but an empty entry is already stopped by
				// the length check, so it can never match.
				String ans = etAnswer.getText().toString().trim();
				if (ans.length() < 1) {
					showToast("Please Enter Answer");
				} else if (!ans.equalsIgnoreCase(prefs.getString("seq_answer", "").trim())) {
					showToast("Wrong Answer");
				} else if (isFromReset) {
					// The pattern screen is opened in its create mode rather than to check an
					// existing pattern.
					Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
							getApplicationContext(), LockPatternActivity.class);
					startActivityForResult(intent, REQ_NEW_PATTERN);
				} else {
					startActivityForResult(new Intent(getApplicationContext(),
							StartSetPasswordActivity.class), REQ_NEW_PASSWORD);
				}
			}
		});

		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as leaving the pattern or password screen with back, returns with
		// nothing saved.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQ_NEW_PATTERN) {
			SharedPreferences.Editor edit = prefs.edit();
			// After a new pattern is created, isPattern is set to true before the success result
			// is returned.
			edit.putBoolean("isPattern", true);
			edit.commit();
			showToast("Pattern has been set");
			setResult(RESULT_OK);
			finish();
		} else if (requestCode == REQ_NEW_PASSWORD) {
			showToast("Password has been reset");
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Uses the application context, so the long toast can still show after this activity finishes.
	 */
	private void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		// Sets the enter animation each time the screen resumes.
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}
}
