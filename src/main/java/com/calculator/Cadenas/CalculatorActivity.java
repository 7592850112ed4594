package com.calculator.Cadenas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.Utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

/**
 * The launcher: a plain calculator that is also the gate of the vault. Typing the saved password
 * ("mpass") opens MainActivity, at once or on "=" when "needEqual" is set. A long press on "="
 * opens ResetActivity for a forgotten password.
 */
public class CalculatorActivity extends Activity implements View.OnClickListener {

	/**
	 * Matched in onActivityResult to the first-start password screen.
	 */
	private static final int REQ_SET_PASSWORD = 101;

	/** Operators as shown on the display. The minus operator is U+2212, so "-" stays a sign. */
	private static final char PLUS = '+', MINUS = '\u2212', MULTIPLY = '\u00d7', DIVIDE = '\u00f7';

	SharedPreferences prefs;
	TextView tvInput, tvResult;
	View vNightMode;
	FingerprintHandler helper;
	FingerprintManager fingerprintManager;

	/** True after "=", so the next digit starts a new expression. */
	boolean isResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calculator);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The typeface is static and shared by the other screens, so it is loaded once per
		// process.
		if (Utils.tf == null)
			Utils.tf = Typeface.createFromAsset(getAssets(), "tf.ttf");

		vNightMode = findViewById(R.id.viewNightMode);
		Utils.getStaticNightMode(this);
		Utils.setViewNightMode(vNightMode);

		tvInput = (TextView) findViewById(R.id.tvInput);
		tvResult = (TextView) findViewById(R.id.tvResult);
		tvInput.setTypeface(Utils.tf);
		tvResult.setTypeface(Utils.tf);

		int[] ids = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
				R.id.btn7, R.id.btn8, R.id.btn9, R.id.btnPoint, R.id.btnPlus, R.id.btnMinus,
				R.id.btnMultiply, R.id.btnDivide, R.id.btnEqual, R.id.btnClear, R.id.btnDelete};
		for (int id : ids) {
			TextView btn = (TextView) findViewById(id);
			btn.setTypeface(Utils.tf);
			btn.setOnClickListener(this);
		}

		// The forget hint in the vault tells the user about this long press.
		findViewById(R.id.btnEqual).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startActivity(new Intent(getApplicationContext(), ResetActivity.class));
				overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
				return true;
			}
		});

		// First start: no password yet, so one is created before the calculator can open the vault.
		if (prefs.getString("mpass", null) == null) {
			startActivityForResult(new Intent(getApplicationContext(), StartSetPasswordActivity.class),
					REQ_SET_PASSWORD);
		}

		// Fingerprint unlock needs API 23 or later, a sensor and an enrolled finger. Otherwise
		// helper stays null and every fingerprint step is skipped.
		if (prefs.getBoolean("isFinger", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
			if (fingerprintManager != null && fingerprintManager.isHardwareDetected()
					&& fingerprintManager.hasEnrolledFingerprints()) {
				helper = new FingerprintHandler(this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.getStaticNightMode(this);
		Utils.setViewNightMode(vNightMode);
		if (helper != null) {
			// Clears the flag stopListening set in onPause, so real errors of the new scan are
			// shown again.
			helper.resumeListening();
			// No crypto object: a recognised finger is enough to open the vault.
			helper.startAuth(fingerprintManager, null, new FingerprintHandler.onFingerScanListener() {
				@Override
				public void onAuthSucceed() {
					openVault();
				}

				@Override
				public void onAuthFailed() {
				}
			});
		}
	}

	@Override
	protected void onPause() {
		// The scan is cancelled while the calculator is not in front, so a finger can open the
		// vault only from this screen.
		if (helper != null)
			helper.stopListening();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_SET_PASSWORD && resultCode == RESULT_OK) {
			Toast.makeText(getApplicationContext(),
					"Password saved. Type it on the calculator to open your vault.",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		String input = tvInput.getText().toString();
		switch (v.getId()) {
		case R.id.btnClear:
			tvInput.setText("");
			tvResult.setText("");
			isResult = false;
			break;
		case R.id.btnDelete:
			// After "=", the input holds the result, so delete shortens the result and drops the
			// result line.
			if (isResult) {
				tvResult.setText("");
				isResult = false;
			}
			if (input.length() > 0)
				tvInput.setText(input.substring(0, input.length() - 1));
			break;
		case R.id.btnPoint:
			// A point right after "=" starts a new number instead of extending the result.
			if (isResult) {
				input = "";
				tvResult.setText("");
				isResult = false;
			}
			String number = lastNumber(input);
			// One point per number; an empty number gets a leading zero, so "5+" becomes "5+0.".
			if (number.indexOf('.') < 0)
				tvInput.setText(input + (number.length() == 0 ? "0." : "."));
			break;
		case R.id.btnPlus:
			addOperator(input, PLUS);
			break;
		case R.id.btnMinus:
			addOperator(input, MINUS);
			break;
		case R.id.btnMultiply:
			addOperator(input, MULTIPLY);
			break;
		case R.id.btnDivide:
			addOperator(input, DIVIDE);
			break;
		case R.id.btnEqual:
			// With "needEqual", the password is tested before evaluating, so "=" on the password
			// opens the vault and never shows its value.
			if (prefs.getBoolean("needEqual", false) && isPassword(input)) {
				openVault();
				return;
			}
			// "=" pressed again right after a result does nothing.
			if (input.length() == 0 || isResult)
				break;
			String result = evaluate(input);
			tvResult.setText(result == null ? "Error" : "= " + result);
			// On success, the result becomes the new input so an operator can carry on from it; on
			// error the input is cleared.
			tvInput.setText(result == null ? "" : result);
			isResult = result != null;
			break;
		default:
			// a digit: its text is the digit itself
			if (isResult) {
				input = "";
				tvResult.setText("");
				isResult = false;
			}
			input = input + ((TextView) v).getText().toString();
			tvInput.setText(input);
			// Without "needEqual", the test runs after every digit. With password 1234, typing
			// "1234" opens the vault on the 4, but "51234" never matches.
			if (!prefs.getBoolean("needEqual", false) && isPassword(input))
				openVault();
			break;
		}
	}

	private boolean isPassword(String input) {
		// Exact match only. An empty input, or no saved password (null), never opens the vault.
		return input.length() > 0 && input.equals(prefs.getString("mpass", null));
	}

	private void openVault() {
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		overridePendingTransition(R.anim.shrink_to_middle, R.anim.grow_from_middle);
		// The calculator is finished, so going back from the vault does not return to it.
		finish();
	}

	/**
	 * Appends an operator, or replaces the one the expression ends with. After "=" the result is
	 * carried on; an empty expression takes no operator.
	 */
	private void addOperator(String input, char op) {
		if (isResult) {
			tvResult.setText("");
			isResult = false;
		}
		if (input.length() == 0)
			return;
		// A trailing operator is replaced, not stacked: "5+" then × gives "5×".
		if (isOperator(input.charAt(input.length() - 1)))
			input = input.substring(0, input.length() - 1);
		// Stays empty only if the input was a lone operator; then nothing is shown.
		if (input.length() > 0)
			tvInput.setText(input + op);
	}

	private static boolean isOperator(char c) {
		return c == PLUS || c == MINUS || c == MULTIPLY || c == DIVIDE;
	}

	/** The number being typed at the end of the expression. */
	private static String lastNumber(String input) {
		int i = input.length();
		// Walks back to the last operator: "12+3.5" gives "3.5", and "12+" gives "".
		while (i > 0 && !isOperator(input.charAt(i - 1)))
			i--;
		return input.substring(i);
	}

	/**
	 * Works the expression out, multiplication and division before addition and subtraction.
	 * Returns null for a division by zero or a number that cannot be read (such as a lone sign).
	 */
	static String evaluate(String input) {
		// BigDecimal throws NumberFormatException for an empty piece, such as a leading operator,
		// and that becomes the "Error" result.
		try {
			return calculate(input);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String calculate(String input) {
		// A trailing operator is ignored, so "5+" evaluates as 5.
		if (isOperator(input.charAt(input.length() - 1)))
			input = input.substring(0, input.length() - 1);

		ArrayList<BigDecimal> numbers = new ArrayList<BigDecimal>();
		ArrayList<Character> ops = new ArrayList<Character>();
		int start = 0;
		// Running to i == length flushes the last number after the loop's final operator.
		for (int i = 0; i <= input.length(); i++) {
			if (i == input.length() || isOperator(input.charAt(i))) {
				BigDecimal value = new BigDecimal(input.substring(start, i));
				// × and ÷ are folded into the previous number at once, so only + and − stay in
				// ops. "2+3×4" leaves numbers [2, 12] and ops [+].
				if (ops.size() > 0 && (ops.get(ops.size() - 1) == MULTIPLY || ops.get(ops.size() - 1) == DIVIDE)) {
					BigDecimal left = numbers.remove(numbers.size() - 1);
					if (ops.remove(ops.size() - 1) == MULTIPLY) {
						value = left.multiply(value);
					} else {
						// Division by zero gives null, shown as "Error", instead of an
						// ArithmeticException.
						if (value.signum() == 0)
							return null;
						// DECIMAL64 (16 digits) is needed because an exact divide such as 1 / 3
						// never terminates and would throw.
						value = left.divide(value, MathContext.DECIMAL64);
					}
				}
				numbers.add(value);
				if (i < input.length())
					ops.add(input.charAt(i));
				start = i + 1;
			}
		}

		// numbers always holds one more entry than ops; ops[i] joins the running result with
		// numbers[i + 1], left to right.
		BigDecimal result = numbers.get(0);
		for (int i = 0; i < ops.size(); i++) {
			result = ops.get(i) == PLUS ? result.add(numbers.get(i + 1)) : result.subtract(numbers.get(i + 1));
		}
		// one digit less than the working precision, so 1 / 3 * 3 shows 1
		result = result.round(new MathContext(15));
		// toPlainString keeps 1000 from showing as "1E+3" after stripTrailingZeros. Zero is
		// returned as "0" whatever scale it has.
		return result.signum() == 0 ? "0" : result.stripTrailingZeros().toPlainString();
	}
}
