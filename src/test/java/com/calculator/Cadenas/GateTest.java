/*
 * Tests the calculator that guards the vault: arithmetic, the first password, unlocking by typing,
 * fingerprint, the forget hint, reset by the security answer and password change. Each test seeds
 * the default preferences, where "mpass" holds the password, builds activities with start, and
 * drives them through press, which maps key characters to button ids, and submit, which fills
 * EditTexts, clicks and advances the looper two seconds. Outcomes are read from text views,
 * toasts, preferences and the next started activity. Screens opened for a result are built by hand
 * and their result handed back with receiveResult, as setPassword does. Unlocking is checked with
 * assertOpensVault: MainActivity was started and the calculator is finishing.
 */
package com.calculator.Cadenas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calculator gate: arithmetic, first password, unlock, fingerprint, reset and change of password. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Each test reads the same default preferences the activities use.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static Activity start(Class<? extends Activity> type, Intent intent) {
		// setup takes the activity through create, start and resume, so its views are ready.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Activity calculator() {
		return start(CalculatorActivity.class, null);
	}

	/** Presses calculator keys: digits, + - * / . = and C (clear), < (delete). */
	private static void press(Activity calc, String keys) {
		for (char c : keys.toCharArray()) {
			int id;
			switch (c) {
			case '+': id = R.id.btnPlus; break;
			case '-': id = R.id.btnMinus; break;
			case '*': id = R.id.btnMultiply; break;
			case '/': id = R.id.btnDivide; break;
			case '.': id = R.id.btnPoint; break;
			case '=': id = R.id.btnEqual; break;
			case 'C': id = R.id.btnClear; break;
			case '<': id = R.id.btnDelete; break;
			// Digit keys are found by name, so '7' resolves to the id btn7.
			default: id = calc.getResources().getIdentifier("btn" + c, "id", calc.getPackageName());
			}
			calc.findViewById(id).performClick();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Fills the EditTexts with the given ids in order, then clicks the button and runs what it posted. */
	private static void submit(Activity a, int button, Object... idsAndTexts) {
		// Arguments come in pairs: an EditText id at even positions and its text at the odd one
		// after it.
		for (int i = 0; i < idsAndTexts.length; i += 2)
			((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		a.findViewById(button).performClick();
		// Two seconds of looper time run the work the click posted, including delayed posts.
		idle(2);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String next(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		// Null when the activity started nothing.
		return next == null ? null : next.getComponent().getClassName();
	}

	private static void assertOpensVault(Activity calc) {
		assertEquals(MainActivity.class.getName(), next(calc));
		assertTrue(calc.isFinishing());
	}

	/** Fills StartSetPasswordActivity's two panels and returns its result to the caller. */
	private static void setPassword(Activity caller, Intent setIntent, String pass) {
		Activity set = start(StartSetPasswordActivity.class, setIntent);
		// Setup has two steps: create_btn checks the two passwords and shows the question panel,
		// and save_btn stores everything and finishes.
		submit(set, R.id.create_btn, R.id.new_pwd, pass, R.id.repeat_pwd, pass);
		submit(set, R.id.save_btn, R.id.et_que, "First pet?", R.id.et_ans, "Rex");
		assertTrue(set.isFinishing());
		// The result is handed back by hand; clearing the starts afterwards means later checks of
		// the caller see only starts made after this point.
		shadowOf(caller).receiveResult(setIntent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		shadowOf(caller).clearNextStartedActivities();
	}

	// 1. arithmetic

	@Test
	public void calculatorAddsAndChains() {
		// A stored password keeps the calculator from opening the first-start screen.
		prefs.edit().putString("mpass", "9999").commit();
		Activity calc = calculator();
		press(calc, "12+30=");
		assertEquals("= 42", text(calc, R.id.tvResult));
		// The result 42 becomes the next start: 42 * 2 - 4 gives 80 in the input line.
		press(calc, "*2-4=");
		assertEquals("80", text(calc, R.id.tvInput));
	}

	@Test
	public void arithmeticRules() {
		prefs.edit().putString("mpass", "9999").commit();
		Activity calc = calculator();
		String[][] cases = {
				{"2+3*4=", "14"},       // multiplication first
				{"8-6/4=", "6.5"},      // division first, decimal result
				{"3+*2=", "6"},         // a second operator replaces the first
				{"1.2.5+.5=", "1.75"},  // one point per number; a bare point starts "0."
				{"7-10=+5=", "2"},      // a negative result is carried on
				{"1/3*3=", "1"},        // rounded to 15 digits
				{"5-=", "5"},           // a trailing operator is dropped
		};
		// C before each case starts it from empty; the key string doubles as the failure message.
		for (String[] c : cases) {
			press(calc, "C" + c[0]);
			assertEquals(c[0], c[1], text(calc, R.id.tvInput));
		}
		// An operator on empty input is not added.
		press(calc, "C+");
		assertEquals("", text(calc, R.id.tvInput));
	}

	@Test
	public void clearDeleteAndDivisionByZero() {
		prefs.edit().putString("mpass", "9999").commit();
		Activity calc = calculator();
		press(calc, "123<");
		assertEquals("12", text(calc, R.id.tvInput));
		// 12 + 30 gives 42, and the delete key then leaves "4" and clears the result line.
		press(calc, "+30=<");
		assertEquals("4", text(calc, R.id.tvInput));
		assertEquals("", text(calc, R.id.tvResult));
		press(calc, "C");
		assertEquals("", text(calc, R.id.tvInput));
		// Division by zero shows Error and empties the input, and the next sum still works.
		press(calc, "5/0=");
		assertEquals("Error", text(calc, R.id.tvResult));
		assertEquals("", text(calc, R.id.tvInput));
		press(calc, "6/2=");
		assertEquals("= 3", text(calc, R.id.tvResult));
	}

	// 2. first start

	@Test
	public void firstStartSavesPasswordAndQuestionThenUnlocks() {
		Activity calc = calculator();
		// With no mpass stored yet, the calculator starts the setup screen for a result.
		Intent setIntent = shadowOf(calc).getNextStartedActivityForResult().intent;
		assertEquals(StartSetPasswordActivity.class.getName(), setIntent.getComponent().getClassName());
		setPassword(calc, setIntent, "2468");
		assertEquals("2468", prefs.getString("mpass", null));
		assertEquals("First pet?", prefs.getString("seq_question", null));
		assertEquals("Rex", prefs.getString("seq_answer", null));
		assertEquals("Password saved. Type it on the calculator to open your vault.", ShadowToast.getTextOfLatestToast());
		// Typing the new password opens the vault without pressing equals.
		press(calc, "2468");
		assertOpensVault(calc);
	}

	@Test
	public void firstStartRefusesEmptyAndMismatchedInput() {
		Activity set = start(StartSetPasswordActivity.class, null);
		submit(set, R.id.create_btn, R.id.new_pwd, "", R.id.repeat_pwd, "12");
		assertEquals("Please Enter New Password", ShadowToast.getTextOfLatestToast());
		submit(set, R.id.create_btn, R.id.new_pwd, "12", R.id.repeat_pwd, "");
		assertEquals("Please reEnter Password", ShadowToast.getTextOfLatestToast());
		submit(set, R.id.create_btn, R.id.new_pwd, "12", R.id.repeat_pwd, "13");
		assertEquals("Please reEnter Correct Password", ShadowToast.getTextOfLatestToast());
		// The question panel stays hidden until the two passwords match.
		assertEquals(View.GONE, set.findViewById(R.id.llOp2).getVisibility());

		submit(set, R.id.create_btn, R.id.new_pwd, "12", R.id.repeat_pwd, "12");
		assertEquals(View.GONE, set.findViewById(R.id.llOp1).getVisibility());
		assertEquals(View.VISIBLE, set.findViewById(R.id.llOp2).getVisibility());
		// A question of only spaces counts as empty, so the input is trimmed before the check.
		submit(set, R.id.save_btn, R.id.et_que, "  ", R.id.et_ans, "Rex");
		assertEquals("Please Enter Question", ShadowToast.getTextOfLatestToast());
		submit(set, R.id.save_btn, R.id.et_que, "Pet?", R.id.et_ans, "");
		assertEquals("Please Enter Answer", ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
		// Nothing is stored until the save step succeeds.
		assertNull(prefs.getString("mpass", null));
	}

	// 3. unlock

	@Test
	public void typingThePasswordOpensTheVault() {
		prefs.edit().putString("mpass", "1234").commit();
		Activity calc = calculator();
		assertNull(shadowOf(calc).getNextStartedActivity());
		// 1235 + 1 gives 1236 and opens nothing; only the exact digits unlock, and they do so as
		// the last one is typed.
		press(calc, "1235+1=");
		assertEquals("1236", text(calc, R.id.tvInput));
		assertNull(next(calc));
		press(calc, "C1234");
		assertOpensVault(calc);
	}

	@Test
	public void withNeedEqualFromTheSettingsOnlyEqualsOpens() {
		prefs.edit().putString("mpass", "1234").commit();
		Activity setting = start(SettingActivity.class, null);
		// One click on rlEqual stores needEqual as true; after that 1234 alone opens nothing and
		// the equals key does.
		setting.findViewById(R.id.rlEqual).performClick();
		assertTrue(prefs.getBoolean("needEqual", false));

		Activity calc = calculator();
		press(calc, "1234");
		assertNull(next(calc));
		press(calc, "=");
		assertOpensVault(calc);
	}

	// 4. fingerprint

	/** Turns the finger switch on in the settings, on a device with a sensor, a finger and a screen lock. */
	private static ShadowFingerprintManager enableFingerprint() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
		fingerprint.setIsHardwareDetected(true);
		// One enrolled finger, plus the hardware, the permission and the secure keyguard set
		// above, before the switch is clicked.
		fingerprint.setDefaultFingerprints(1);
		start(SettingActivity.class, null).findViewById(R.id.rlFingerMode).performClick();
		return fingerprint;
	}

	@Test
	public void recognisedFingerOpensTheVault() {
		prefs.edit().putString("mpass", "1234").commit();
		ShadowFingerprintManager fingerprint = enableFingerprint();
		assertTrue(prefs.getBoolean("isFinger", false));
		Activity calc = calculator();
		// The shadow's success reaches the calculator's callback, which opens the vault.
		fingerprint.authenticationSucceeds();
		assertOpensVault(calc);
	}

	@Test
	public void unrecognisedFingerKeepsTheCalculator() {
		prefs.edit().putString("mpass", "1234").commit();
		ShadowFingerprintManager fingerprint = enableFingerprint();
		ActivityController<CalculatorActivity> controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
		// A failed finger shows a toast and leaves the calculator open and listening.
		fingerprint.authenticationFails();
		assertEquals("Fingerprint not recognised, try again", ShadowToast.getTextOfLatestToast());
		assertNull(next(controller.get()));
		assertFalse(controller.get().isFinishing());
		// paused and resumed, the calculator listens again
		controller.pause().resume();
		// A success after pause and resume proves the calculator registered its listener again.
		fingerprint.authenticationSucceeds();
		assertOpensVault(controller.get());
	}

	// 5. forgotten password

	/** Starts the vault, waits for its delayed hint, and returns the forget dialog if one was shown. */
	private static AlertDialog forgetHint() {
		// The count taken before the vault starts tells a newly shown dialog apart from older
		// ones; one second covers the delayed hint.
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(MainActivity.class).setup();
		idle(1);
		if (ShadowDialog.getShownDialogs().size() == shown)
			return null;
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Forgot Password?", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static void choose(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle(1);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void forgetHintChoicesAreSaved() {
		prefs.edit().putString("mpass", "1234").commit();
		// The positive button stores showHinttNew as false, after which the next start shows no
		// hint.
		choose(forgetHint(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs.getBoolean("showHinttNew", true));
		assertNull(forgetHint());

		// With appUse set to 10 the hint appears again; the negative button then stores
		// forgetHintNew, and even another appUse of 10 shows nothing.
		prefs.edit().putInt("appUse", 10).commit();
		choose(forgetHint(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs.getBoolean("forgetHintNew", false));
		prefs.edit().putInt("appUse", 10).commit();
		assertNull(forgetHint());
	}

	@Test
	public void longPressOnEqualsResetsThePasswordWithTheAnswer() {
		prefs.edit().putString("mpass", "1111").putString("seq_question", "First pet?")
				.putString("seq_answer", "Rex ").commit();
		Activity calc = calculator();
		// A long press on equals opens ResetActivity, which shows the stored question.
		calc.findViewById(R.id.btnEqual).performLongClick();
		Activity reset = start(ResetActivity.class, shadowOf(calc).getNextStartedActivity());
		assertEquals("First pet?", text(reset, R.id.tvQuestion));
		// The answer "  rEX " matches the stored "Rex ", so case and surrounding spaces are
		// ignored.
		submit(reset, R.id.btnSubmit, R.id.etAnswer, "  rEX ");
		Intent setIntent = shadowOf(reset).getNextStartedActivityForResult().intent;
		// The new password replaces the old one: 1111 no longer opens the vault and 5555 does.
		setPassword(reset, setIntent, "5555");
		assertEquals("Password has been reset", ShadowToast.getTextOfLatestToast());
		assertTrue(reset.isFinishing());

		press(calc, "1111");
		assertNull(next(calc));
		press(calc, "C5555");
		assertOpensVault(calc);
	}

	@Test
	public void resetRefusesWrongOrEmptyAnswer() {
		prefs.edit().putString("mpass", "1111").putString("seq_question", "First pet?")
				.putString("seq_answer", "Rex").commit();
		Activity reset = start(ResetActivity.class, null);
		// Blank and wrong answers each give a toast, start nothing and keep the screen open.
		submit(reset, R.id.btnSubmit, R.id.etAnswer, "   ");
		assertEquals("Please Enter Answer", ShadowToast.getTextOfLatestToast());
		submit(reset, R.id.btnSubmit, R.id.etAnswer, "Max");
		assertEquals("Wrong Answer", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reset).getNextStartedActivity());
		assertFalse(reset.isFinishing());

		// Without a stored question there is nothing to answer, so the submit button is hidden.
		prefs.edit().remove("seq_question").commit();
		reset = start(ResetActivity.class, null);
		assertEquals(View.GONE, reset.findViewById(R.id.btnSubmit).getVisibility());
	}

	// 6. change of password

	@Test
	public void changedPasswordFromTheSettingsUnlocks() {
		prefs.edit().putString("mpass", "1111").commit();
		Activity setting = start(SettingActivity.class, null);
		setting.findViewById(R.id.rl_changePassword).performClick();
		Activity change = start(ChangePasscodeActivity.class, shadowOf(setting).getNextStartedActivity());
		// A correct old password and matching new ones store 2222 and close the screen.
		submit(change, R.id.rlSave, R.id.old_pwd, "1111", R.id.new_pwd, "2222", R.id.repeat_pwd, "2222");
		assertEquals("Password Saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(change.isFinishing());

		Activity calc = calculator();
		press(calc, "1111");
		assertNull(next(calc));
		press(calc, "C2222");
		assertOpensVault(calc);
	}

	@Test
	public void changePasscodeErrorPaths() {
		prefs.edit().putString("mpass", "1111").commit();
		Activity change = start(ChangePasscodeActivity.class, null);
		// The checks run in this order: empty old, empty new, empty repeat, mismatch, then the old
		// one against the stored password; the last row passes every check before it.
		String[][] cases = {
				{"", "2", "2", "Please Enter Old Password"},
				{"1111", "", "2", "Please Enter New Password"},
				{"1111", "2", "", "Please reEnter Password"},
				{"1111", "2", "3", "Repeat password did not matched."},
				{"1112", "2", "2", "Please Enter valid old Password."},
		};
		for (String[] c : cases) {
			submit(change, R.id.rlSave, R.id.old_pwd, c[0], R.id.new_pwd, c[1], R.id.repeat_pwd, c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(change.isFinishing());
		assertEquals("1111", prefs.getString("mpass", null));

		// Changing mpass while the screen is open makes the typed 1111 fail, so the stored
		// password is read when Save is clicked.
		prefs.edit().putString("mpass", "17691769").commit();
		submit(change, R.id.rlSave, R.id.old_pwd, "1111", R.id.new_pwd, "2", R.id.repeat_pwd, "2");
		assertEquals("Please Enter valid old Password.", ShadowToast.getTextOfLatestToast());
		assertEquals("17691769", prefs.getString("mpass", null));
	}
}
