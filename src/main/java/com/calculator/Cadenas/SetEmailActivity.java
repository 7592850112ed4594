/*
 * Checks the typed address against the platform's e-mail pattern, then commits it under regEmail
 * and finishes with RESULT_OK. An invalid address only shows a toast and keeps the screen open.
 * Leaving with back or the header arrow returns no result.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.Utils;

/**
 * Takes the recovery e-mail address and saves it as "regEmail". SettingActivity rereads it when
 * this screen returns RESULT_OK. With fromReset (from the settings row) the saved address is
 * shown for changing.
 */
public class SetEmailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_email);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Utils.getStaticNightMode(this);
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		final EditText etEmail = (EditText) findViewById(R.id.etEmail);
		Button btnSave = (Button) findViewById(R.id.btnSave);
		TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
		tvHeader.setTypeface(Utils.tf);
		etEmail.setTypeface(Utils.tf);
		btnSave.setTypeface(Utils.tf);

		// The saved address is filled in only in change mode; otherwise the field starts empty.
		if (getIntent().getBooleanExtra("fromReset", false)) {
			tvHeader.setText("Change Recovery E-mail");
			etEmail.setText(prefs.getString("regEmail", ""));
		}

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = etEmail.getText().toString().trim();
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					Toast.makeText(getApplicationContext(), "Please Enter valid E-mail Id",
							Toast.LENGTH_LONG).show();
					return;
				}
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("regEmail", email);
				// commit writes synchronously, so the caller that rereads regEmail on RESULT_OK
				// finds the new value.
				edit.commit();
				Toast.makeText(getApplicationContext(), "E-mail Saved.", Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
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
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}
}
