/*
 * Builds the app's alert dialogs through static helpers, each taking the activity that hosts it.
 * getBuilder gives every dialog the light Material alert theme on Lollipop and later, and the
 * default theme before that. Several dialogs record the user's answer in shared preferences, where
 * other screens can check whether to show them again. The permission and lock-type dialogs instead
 * call back into the activity that opened them. hasApplockPermission is a plain check and shows no
 * dialog.
 */
package com.calculator.Cadenas;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.ListApplicationActivity;

/**
 * The hint, offer and choice dialogs shown by the vault and app lock screens.
 */
public class DialogUtils {

	private static AlertDialog.Builder getBuilder(Activity act) {
		// Theme_Material_Light_Dialog_Alert exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return new AlertDialog.Builder(act, android.R.style.Theme_Material_Light_Dialog_Alert);
		return new AlertDialog.Builder(act);
	}

	/**
	 * Tells how to recover a forgotten password. "OK" stops the first-start hint; "Never" also
	 * stops the reminder MainActivity shows on the tenth use.
	 */
	public static void showForgetDialog(Activity act, final Editor edit) {
		AlertDialog.Builder adb = getBuilder(act);
		adb.setTitle("Forgot Password?");
		adb.setMessage("If you forget your password, long press the \"=\" button of the calculator "
				+ "and answer your security question to set a new password.");
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK clears only the first-start hint flag; the reminder flag keeps whatever value
				// it had.
				edit.putBoolean("showHinttNew", false);
				edit.commit();
				dialog.dismiss();
			}
		});
		adb.setNegativeButton("Never", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				edit.putBoolean("showHinttNew", false);
				// forgetHintNew set to true is what stops the reminder, and only Never sets it.
				edit.putBoolean("forgetHintNew", true);
				edit.commit();
				dialog.dismiss();
			}
		});
		// The dialog cannot be cancelled, so it closes only through a button and one of the flags
		// is always written.
		adb.setCancelable(false);
		adb.create().show();
	}

	/**
	 * Offers uninstall protection. Each showing counts in "addCount", which MainActivity checks
	 * before offering it again.
	 */
	public static void showUninstallDialog(final Activity act, Editor edit) {
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(act);
		// The count rises when the dialog is shown, not when a button is tapped, so dismissing
		// with Later still counts. A first showing reads 0 and stores 1. The caller's editor must
		// belong to the default preferences, or the stored count is not the one read here.
		edit.putInt("addCount", prefs.getInt("addCount", 0) + 1);
		edit.commit();

		AlertDialog.Builder adb = getBuilder(act);
		adb.setTitle("Uninstall Protection");
		adb.setMessage("Protect your hidden files: with uninstall protection enabled, nobody can "
				+ "uninstall this calculator without disabling it first.");
		adb.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				act.startActivity(new Intent(act, UninstallProtectionActivity.class));
				dialog.dismiss();
			}
		});
		adb.setNegativeButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.create().show();
	}

	/**
	 * Asks for a rating on the store page. "Never" sets "neverRate" so it is not asked again.
	 */
	public static void showRatingDialog(final Activity act, final SharedPreferences prefs) {
		AlertDialog.Builder adb = getBuilder(act);
		adb.setTitle("Rate Us");
		adb.setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!");
		adb.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The store page is addressed by this app's own package name, so the link follows
				// the installed package.
				act.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://play.google.com/store/apps/details?id="
								+ act.getPackageName())));
				dialog.dismiss();
			}
		});
		adb.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.setNegativeButton("Never", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Later writes nothing, so the dialog may come back. Never writes neverRate
				// through a new editor of the preferences passed in.
				prefs.edit().putBoolean("neverRate", true).commit();
				dialog.dismiss();
			}
		});
		adb.create().show();
	}

	public static void showSettingHintDialog(Activity act) {
		AlertDialog.Builder adb = getBuilder(act);
		adb.setTitle("Hint (Shortcut)");
		adb.setMessage("Face Down: turn on \"Face Down\" and lay your phone face down to leave the vault "
				+ "at once; \"Face Down Action\" chooses what opens then: the home screen, another app "
				+ "or a website.\n\nLong press the \"=\" button of the calculator to reset a forgotten "
				+ "password with your security question.");
		adb.setNeutralButton("Ok Got it", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.create().show();
	}

	/** True when this app has usage access, which the app lock needs to see the app in front. */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean hasApplockPermission(Activity act) {
		AppOpsManager appOps = (AppOpsManager) act.getSystemService(Context.APP_OPS_SERVICE);
		// checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so a
		// default or ignored mode reads as no access.
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
				act.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	public static void showApplockPermissionDialog(final ListApplicationActivity act) {
		AlertDialog.Builder adb = getBuilder(act);
		adb.setTitle("Permission Needed");
		adb.setMessage("App Lock needs usage access to know which app is opened. Please allow it "
				+ "for Calculator on the next screen.");
		adb.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Hands off to the list screen's startSettingIntent before closing, so Allow goes
				// straight on to the step the message announces.
				act.startSettingIntent();
				dialog.dismiss();
			}
		});
		adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.create().show();
	}

	public static void showLockTypeDialog(final ApplockSettingActivity act) {
		CharSequence types[] = new CharSequence[] {"Pattern", "Passcode"};
		AlertDialog.Builder adb = getBuilder(act);
		adb.setTitle("Select Lock Type");
		// The checked row mirrors the current lock type: 0 for pattern, 1 for passcode.
		adb.setSingleChoiceItems(types, act.isLockTypePattern() ? 0 : 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Tapping any row, even the one already checked, dismisses the dialog and
						// starts creating a new lock of that type. No button simply keeps the
						// current lock.
						dialog.dismiss();
						if (which == 0)
							act.startPatternCreateActivity();
						else
							act.startPasscodeCreateActivity();
					}
				});
		adb.create().show();
	}
}
