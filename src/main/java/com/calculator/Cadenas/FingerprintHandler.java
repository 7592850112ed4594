package com.calculator.Cadenas;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Listens for a finger on the sensor and tells the listener given to startAuth whether it was
 * recognised. stopListening cancels the scan (onPause); resumeListening and startAuth start it
 * again (onResume).
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

	public interface onFingerScanListener {
		void onAuthSucceed();

		void onAuthFailed();
	}

	public onFingerScanListener mListener;

	private Context context;
	private CancellationSignal cancellationSignal;
	/** Set while the scan is cancelled by stopListening, so that cancel is not shown as an error. */
	private boolean mSelfCancelled;

	public FingerprintHandler(Context mContext) {
		context = mContext;
	}

	public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject,
			onFingerScanListener listener) {
		mListener = listener;
		// Without the permission, the listener is stored but no scan starts, so no callback ever
		// comes.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// A cancelled signal cannot be reused, so each start gets a new one.
		cancellationSignal = new CancellationSignal();
		manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
	}

	public void stopListening() {
		if (cancellationSignal != null) {
			// Set before cancel, because cancelling reports an onAuthenticationError that must
			// stay silent.
			mSelfCancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	public void resumeListening() {
		mSelfCancelled = false;
	}

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {
		// Errors other than this class's own cancel are shown, for example a lockout after too
		// many tries.
		if (!mSelfCancelled)
			Toast.makeText(context, "" + errString, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		Toast.makeText(context, "" + helpString, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onAuthenticationFailed() {
		// A finger that is not recognised does not end the scan; the sensor keeps listening.
		Toast.makeText(context, "Fingerprint not recognised, try again", Toast.LENGTH_SHORT).show();
		if (mListener != null)
			mListener.onAuthFailed();
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		if (mListener != null)
			mListener.onAuthSucceed();
	}
}
