package com.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device administrator of the uninstall protection: while it is active the app cannot be
 * uninstalled. UninstallProtectionActivity turns it on and off.
 */
public class MyAdmin extends DeviceAdminReceiver {

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// The system shows this text when the user asks to turn the device administrator off.
		return "Uninstall protection will be turned off.";
	}
}
