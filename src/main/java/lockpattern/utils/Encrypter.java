package lockpattern.utils;

import android.content.Context;

import java.util.List;

import secret.applock.lockpattern.LockPatternView;

/**
 * Turns a pattern into the characters that are stored, and back. The class named by the
 * encrypterClass setting implements it (with a public no-argument constructor); without one the
 * pattern is stored as its SHA-1.
 */
public interface Encrypter {

	char[] encrypt(Context context, List<LockPatternView.Cell> pattern);

	/**
	 * This gives back the cells from what encrypt returned for the same context.
	 */
	List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern);
}
