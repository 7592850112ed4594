/*
 * Reads and writes the pattern-screen settings in one private SharedPreferences file through
 * static helpers in two nested groups: Display, which holds dot counts, the retry limit and
 * stealth mode, and Security, which holds the auto-save flag, the encrypter class name and the
 * saved pattern. Each getter reads from the file on every call, so nothing is held in memory here.
 * The integer getters pass the stored value through the matching validate method, so a bad value
 * is swapped for the default when it is read. Setters write with commit, which finishes the write
 * before returning.
 */
package lockpattern.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the pattern screen, kept in a preferences file of their own.
 */
public class AlpSettings {

	/**
	 * Both nested classes use this one file name, so renaming it loses every value already saved.
	 */
	private static final String PREFS_NAME = "alp_42447968_settings";

	private AlpSettings() {
	}

	/**
	 * The file is private to the app.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static class Display {

		/**
		 * Used both when a key has never been written and when a stored value fails validation.
		 */
		public static final int DEFAULT_MIN_WIRED_DOTS = 4;
		public static final int DEFAULT_MAX_RETRIES = 5;
		public static final int DEFAULT_CAPTCHA_WIRED_DOTS = 4;

		private static final String KEY_MIN_WIRED_DOTS = "minWiredDots";
		private static final String KEY_MAX_RETRIES = "maxRetries";
		private static final String KEY_CAPTCHA_WIRED_DOTS = "captchaWiredDots";
		private static final String KEY_STEALTH_MODE = "stealthMode";

		private Display() {
		}

		/** A pattern has 1 to 9 dots; anything else gives the default. */
		public static int validateMinWiredDots(Context context, int v) {
			// Example: a stored 0 or 12 gives 4, while 9 is kept.
			if (v <= 0 || v > 9)
				v = DEFAULT_MIN_WIRED_DOTS;
			return v;
		}

		public static int getMinWiredDots(Context context) {
			return validateMinWiredDots(context,
					getPrefs(context).getInt(KEY_MIN_WIRED_DOTS, DEFAULT_MIN_WIRED_DOTS));
		}

		public static int validateMaxRetries(Context context, int v) {
			// Only values of zero or less are replaced; there is no upper bound, so 100 is kept.
			if (v <= 0)
				v = DEFAULT_MAX_RETRIES;
			return v;
		}

		public static int getMaxRetries(Context context) {
			return validateMaxRetries(context,
					getPrefs(context).getInt(KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES));
		}

		public static int validateCaptchaWiredDots(Context context, int v) {
			// Same 1 to 9 range as the minimum dot count; for example -1 gives 4.
			if (v <= 0 || v > 9)
				v = DEFAULT_CAPTCHA_WIRED_DOTS;
			return v;
		}

		public static int getCaptchaWiredDots(Context context) {
			return validateCaptchaWiredDots(context,
					getPrefs(context).getInt(KEY_CAPTCHA_WIRED_DOTS, DEFAULT_CAPTCHA_WIRED_DOTS));
		}

		public static boolean isStealthMode(Context context) {
			// False until setStealthMode has stored a value.
			return getPrefs(context).getBoolean(KEY_STEALTH_MODE, false);
		}

		public static void setStealthMode(Context context, boolean v) {
			// commit is synchronous, so a read in the same process right after this call sees the
			// new value.
			getPrefs(context).edit().putBoolean(KEY_STEALTH_MODE, v).commit();
		}
	}

	public static class Security {

		private static final String KEY_AUTO_SAVE_PATTERN = "autoSavePattern";
		private static final String KEY_ENCRYPTER_CLASS = "encrypterClass";
		private static final String KEY_PATTERN = "pattern";

		private Security() {
		}

		public static boolean isAutoSavePattern(Context context) {
			return getPrefs(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
		}

		public static void setAutoSavePattern(Context context, boolean v) {
			getPrefs(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, v).commit();
		}

		/** Class name of the Encrypter to use, or null for the plain SHA-1 of the pattern. */
		public static char[] getEncrypterClass(Context context) {
			String clazz = getPrefs(context).getString(KEY_ENCRYPTER_CLASS, null);
			// Returned as a char array, like getPattern, rather than as a String.
			return clazz == null ? null : clazz.toCharArray();
		}

		/** The saved pattern (SHA-1 or encrypted), or null if none is saved. */
		public static char[] getPattern(Context context) {
			String pattern = getPrefs(context).getString(KEY_PATTERN, null);
			return pattern == null ? null : pattern.toCharArray();
		}

		public static void setPattern(Context context, char[] pattern) {
			// A null pattern is put as a null string, which a SharedPreferences editor treats as
			// removing the key, so getPattern then returns null.
			getPrefs(context).edit()
					.putString(KEY_PATTERN, pattern == null ? null : new String(pattern)).commit();
		}
	}
}
