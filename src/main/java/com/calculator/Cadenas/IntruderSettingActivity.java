/*
 * Shows and edits three default SharedPreferences entries. The two switches save their boolean as
 * soon as they change, and a single-choice dialog saves the try count, all through one shared
 * editor that commits after each write. A tap on a row only flips its switch, so row taps and
 * switch taps both end in onCheckedChanged. onStop schedules a one-second check that closes this
 * screen and the other vault screens when the app is no longer in front, a call is ringing or the
 * screen is off.
 */
package com.calculator.Cadenas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.ListApplicationActivity;
import calculator.applock.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Intruder photo settings read by the pattern lock: isSelfie (take a photo), tryCount (wrong tries
 * before the photo) and isMute (true keeps the shutter sound, false mutes it).
 */
public class IntruderSettingActivity extends AppCompatActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Both are set in onCreate; the one editor is reused by every handler, and each write is
	 * followed by its own commit.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	SwitchCompat selfieBtn, soundBtn;
	TextView tvTryCount;
	TelephonyManager tmanager;
	PowerManager manager;

	@Override
	protected void onPause() {
		// Sets the exit animation each time the screen is paused.
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intruder_setting);
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The default preferences file, so these keys are shared with the other screens that read
		// them by name.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		edit = prefs.edit();
		// Both managers are used only by the delayed check in onStop.
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		selfieBtn = (SwitchCompat) findViewById(R.id.selfie_btn);
		// A missing key counts as true for both switches, so a fresh install starts with both
		// turned on.
		selfieBtn.setChecked(prefs.getBoolean("isSelfie", true));
		// The listener is attached after setChecked, so loading the saved value does not trigger a
		// write.
		selfieBtn.setOnCheckedChangeListener(this);

		soundBtn = (SwitchCompat) findViewById(R.id.shutter_btn);
		soundBtn.setChecked(prefs.getBoolean("isMute", true));
		soundBtn.setOnCheckedChangeListener(this);

		tvTryCount = (TextView) findViewById(R.id.tvTryCount);
		// The int is made a string first, because setText with an int would look it up as a string
		// resource id.
		tvTryCount.setText("" + prefs.getInt("tryCount", 1));

		findViewById(R.id.rlSelfie).setOnClickListener(this);
		findViewById(R.id.rlShutter).setOnClickListener(this);
		findViewById(R.id.rlTryCount).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlSelfie:
			// This does not write anything itself; the change fires onCheckedChanged, which saves
			// the new value.
			selfieBtn.setChecked(!selfieBtn.isChecked());
			break;
		case R.id.rlShutter:
			soundBtn.setChecked(!soundBtn.isChecked());
			break;
		case R.id.rlTryCount:
			// The pattern screen closes on its fifth wrong try (max retries 5), so no photo would follow a fifth
			final CharSequence[] options = { "1", "2", "3", "4" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Wrong tries before photo");
			// The saved count maps to a list index by subtracting one: a saved 3 highlights the
			// third option, index 2.
			builder.setSingleChoiceItems(options, prefs.getInt("tryCount", 1) - 1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The index 0 to 3 is saved as 1 to 4, so tapping "2" (which = 1)
							// stores 2, and the label shown is taken from the same options array.
							edit.putInt("tryCount", which + 1);
							edit.commit();
							tvTryCount.setText(options[which]);
						}
					});
			builder.create().show();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.selfie_btn:
			// The commit below runs for any id, even when neither case matches.
			edit.putBoolean("isSelfie", isChecked);
			break;
		case R.id.shutter_btn:
			edit.putBoolean("isMute", isChecked);
			break;
		}
		// commit writes synchronously, so the value is on disk before the handler returns.
		edit.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow behaves like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		// As on the other vault screens: leaving the app, a call or the screen going off closes
		// the vault's screens a second later.
		final Timer timer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// The timer is cancelled on its first and only run, so its thread ends.
				timer.cancel();
				// Any exception thrown inside the check is caught and dropped, which leaves the
				// screens open.
				try {
					// Read once and used both to decide on closing and to decide on showing the
					// calculator.
					boolean screenOff = !Utils.isScreenOn(manager);
					if (screenOff || Utils.isRinging(tmanager) || !Utils.getInActivityProcess(
							getApplicationContext()).equals(getPackageName())) {
						// Each other screen is finished only if its static reference is set; the
						// null checks skip screens that are not open.
						IntruderSettingActivity.this.finish();
						if (AppIntruderActivity.act != null) { AppIntruderActivity.act.finish(); }
						if (ApplockSettingActivity.act != null) { ApplockSettingActivity.act.finish(); }
						if (ListApplicationActivity.act != null) { ListApplicationActivity.act.finish(); }
						if (SettingActivity.act != null) { SettingActivity.act.finish(); }
						if (MainActivity.main != null) { MainActivity.main.finish(); }
					}
					if (screenOff) {
						// When the screen went off, the calculator is started with CLEAR_TOP,
						// which clears any activities above it in its task.
						Intent intent = new Intent(getApplicationContext(), CalculatorActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				} catch (Exception e) {
				}
			}
		};
		// onStop also runs when moving to another screen of this app. The one-second wait lets
		// that screen come to the front first, so the package check matches and nothing closes.
		timer.schedule(tt, 1000);
		super.onStop();
	}
}
