/*
 * Lets the user replace the passcode stored in the "mpass" preference after checking the old one
 * and a repeated new one. onCreate sets up the fields and buttons, and the save handler checks the
 * input in a fixed order before writing the new value. onPause schedules a half-second check. It
 * closes this screen, SettingActivity and MainActivity when a call rings or another process is in
 * front, and opens CalculatorActivity when the screen is off.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePasscodeActivity extends Activity {

	TelephonyManager tmanager;
	PowerManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_passcode);

		findViewById(R.id.toolbar1).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));

		
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();

		final EditText oldPwd = (EditText)findViewById(R.id.old_pwd);
		final EditText newPwd = (EditText)findViewById(R.id.new_pwd);
		final EditText rptPwd = (EditText)findViewById(R.id.repeat_pwd);

		oldPwd.setTypeface(Utils.tf);
		newPwd.setTypeface(Utils.tf);
		rptPwd.setTypeface(Utils.tf);
		
		Button save = (Button)findViewById(R.id.rlSave);
		((TextView)findViewById(R.id.textView1)).setTypeface(Utils.tf);
		((TextView)findViewById(R.id.textView2)).setTypeface(Utils.tf);
		((TextView)findViewById(R.id.textView20)).setTypeface(Utils.tf);
		((TextView)findViewById(R.id.textView26)).setTypeface(Utils.tf);
		((TextView)findViewById(R.id.textView1)).setTypeface(Utils.tf);
		save.setTypeface(Utils.tf);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read at click time, so each save checks against the current value; when no
				// passcode is stored, the default "0" is the expected old value.
				String mPass = prefs.getString("mpass", "0");

				String oldP = oldPwd.getText().toString();
				String newP = newPwd.getText().toString();
				String rptP = rptPwd.getText().toString();

				// Only the first failing check is shown, in this order: empty old, empty new,
				// empty repeat, repeat mismatch, wrong old. With new "12" and repeat "13", the
				// mismatch is reported even when the old entry is wrong.
				if (oldP.length() < 1) {
					showToast("Please Enter Old Password");
				} else if (newP.length() < 1) {

					showToast("Please Enter New Password");
				} else if (rptP.length() < 1) {
					showToast("Please reEnter Password");
				} else if (!rptP.equals(newP)) {
					showToast("Repeat password did not matched.");
				} else if(!mPass.equals(oldP)){
					showToast("Please Enter valid old Password.");
				} else {

					edit.putString("mpass", newP);
					// The new passcode is written before the screen finishes, so a later read of
					// "mpass" sees it.
					edit.commit();

					showToast("Password Saved.");
					ChangePasscodeActivity.this.finish();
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
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}
	@Override
	protected void onPause() {
		if(tmanager != null) {
			final Timer timer = new Timer();
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					try{
						// An exception in this block is printed, and the screen-off check below
						// still runs.
						if(tmanager.getCallState()==TelephonyManager.CALL_STATE_RINGING||!Utils.getInActivityProcess(ChangePasscodeActivity.this.getApplicationContext()).equals(ChangePasscodeActivity.this.getPackageName())){
							SettingActivity.act.finish();
							MainActivity.main.finish();
							ChangePasscodeActivity.this.finish();}
					}catch(Exception e){e.printStackTrace();}
					// Outside the try above; with the screen off, CalculatorActivity starts first
					// and then the three screens close.
					if(!Utils.isScreenOn(manager))
					{
						startActivity(new Intent(getApplicationContext(),CalculatorActivity.class));

						SettingActivity.act.finish();
						MainActivity.main.finish();
						ChangePasscodeActivity.this.finish();
					}
				}
			};
			// 1000/2 gives 500 ms, half the delay used by the onStop checks of the other screens
			// here.
			timer.schedule(tt, 1000/2);
		}
		overridePendingTransition(android.R.anim.fade_in, R.anim.slidedown);
		super.onPause();
	}
}
