/*
 * Lets the user choose a four-digit passcode by typing it twice on an on-screen keypad. Each digit
 * press updates the password string, the digits list and a disabled text field together. InsertDot
 * then lights one toggle per typed digit, and exitActivity acts once four digits are in. The first
 * entry is kept in pass and the field is cleared; a matching second entry is saved under the
 * preference key "password" and returned as the "pass" extra with RESULT_OK, while a mismatch
 * shakes the dots, vibrates and asks again. Pausing schedules a delayed check that may close this
 * screen and others.
 */
package calculator.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calculator.Cadenas.CalculatorActivity;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SetAppPwdActivity extends Activity implements View.OnClickListener {

    private EditText mEdtxtPassword;
    /**
     * The four toggles act as the passcode dots, filled left to right by InsertDot.
     */
    ToggleButton tb1, tb2, tb3, tb4;
    ImageButton delete;
    TextView tvMsg;
    Animation shake;
    PowerManager manager;
    TelephonyManager tmanager;
    /**
     * password holds only the digits of the entry in progress; pass stays null until a first
     * four-digit entry is done and then holds it for the confirmation step.
     */
    String password = "", pass;
    /**
     * Kept in step with password, one element per digit, and used only to tell whether a delete
     * has anything to remove.
     */
    ArrayList<String> digits = new ArrayList<String>();
    LinearLayout ll;
    Vibrator vb;

    /**
     * Edits the default shared preferences; it is written only after a confirmed match.
     */
    SharedPreferences.Editor mEditor;

    @Override
    protected void onResume() {
        // Applied on every resume, so the custom transition also plays when returning to this
        // screen.
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_app_pwd);
        manager = (PowerManager) getSystemService(POWER_SERVICE);
        tmanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        ll = (LinearLayout) findViewById(R.id.ll_dots);
        vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //Set up the password
        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mSharedPreference.edit();

        // Gọi đến các thành phần trong giao diện.
        mEdtxtPassword = (EditText) findViewById(R.id.lock_editText1);
        // Disabled so the keypad is the only way the field changes.
        mEdtxtPassword.setEnabled(false);
        tvMsg = (TextView) findViewById(R.id.lock_textView1);
        findViewById(R.id.rClose).setOnClickListener(this);
        findViewById(R.id.rDelete).setOnClickListener(this);
        // đăng kí sự kiện cho mỗi nút số trong giao diện
        findViewById(R.id.r0).setOnClickListener(btnClickListener);
        findViewById(R.id.r1).setOnClickListener(btnClickListener);
        findViewById(R.id.r2).setOnClickListener(btnClickListener);
        findViewById(R.id.r3).setOnClickListener(btnClickListener);
        findViewById(R.id.r4).setOnClickListener(btnClickListener);
        findViewById(R.id.r5).setOnClickListener(btnClickListener);
        findViewById(R.id.r6).setOnClickListener(btnClickListener);
        findViewById(R.id.r7).setOnClickListener(btnClickListener);
        findViewById(R.id.r8).setOnClickListener(btnClickListener);
        findViewById(R.id.r9).setOnClickListener(btnClickListener);

        // đăng kí sự kiện chạm cho mỗi nút trong giao diện
        findViewById(R.id.r0).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.r1).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.r2).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.r3).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.r4).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.r5).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.r6).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.r7).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.r8).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.r9).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.rClose).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
        findViewById(R.id.rDelete).setOnTouchListener(new BtnTouchListener(getApplicationContext()));

        tb1 = (ToggleButton) findViewById(R.id.imageView1);
        tb2 = (ToggleButton) findViewById(R.id.imageView2);
        tb3 = (ToggleButton) findViewById(R.id.imageView3);
        tb4 = (ToggleButton) findViewById(R.id.imageView4);

        ((TextView) findViewById(R.id.lock_textView1)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView1)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView2)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView3)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView4)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView5)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView6)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView7)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView8)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView9)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView0)).setTypeface(Utils.tf);
        tvMsg.setTypeface(Utils.tf);

        // Played on the dot row after a mismatch; its end listener redraws the dots and restores
        // the prompt.
        shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shake.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // password was emptied before the shake started, so this clears all four dots and
                // the red "Wrong Match" gives way to the prompt again.
                InsertDot();
                tvMsg.setText("Confirm Passcode");
                tvMsg.setTextColor(Color.WHITE);
            }
        });
    }

    /**
     * Checks as many toggles as password has characters, from the left; for "12", tb1 and tb2 are
     * checked and tb3 and tb4 are not. Lengths above four fall to default and leave the dots
     * unchanged.
     */
    void InsertDot() {
        switch (password.length()) {
            case 0:
                tb1.setChecked(false);
                tb2.setChecked(false);
                tb3.setChecked(false);
                tb4.setChecked(false);
                break;
            case 1:
                tb1.setChecked(true);
                tb2.setChecked(false);
                tb3.setChecked(false);
                tb4.setChecked(false);
                break;
            case 2:
                tb1.setChecked(true);
                tb2.setChecked(true);
                tb3.setChecked(false);
                tb4.setChecked(false);
                break;
            case 3:
                tb1.setChecked(true);
                tb2.setChecked(true);
                tb3.setChecked(true);
                tb4.setChecked(false);
                break;
            case 4:
                tb1.setChecked(true);
                tb2.setChecked(true);
                tb3.setChecked(true);
                tb4.setChecked(true);
                break;
            default:
                break;
        }
    }
    /**
     * Appends the pressed digit to password, digits and the text field together. The checks run after
     * every press, even on an unknown id.
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.r1:
                    digits.add("1");
                    password += "1";
                    mEdtxtPassword.setText(password);
                    break;
                case R.id.r2:
                    digits.add("2");
                    password += "2";
                    mEdtxtPassword.setText(password);
                    break;
                case R.id.r3:
                    digits.add("3");
                    password += "3";
                    mEdtxtPassword.setText(password);
                    break;
                case R.id.r4:
                    digits.add("4");
                    password += "4";
                    mEdtxtPassword.setText(password);
                    break;
                case R.id.r5:
                    digits.add("5");
                    password += "5";
                    mEdtxtPassword.setText(password);
                    break;
                case R.id.r6:
                    digits.add("6");
                    password += "6";
                    mEdtxtPassword.setText(password);
                    break;
                case R.id.r7:
                    digits.add("7");
                    password += "7";
                    mEdtxtPassword.setText(password);
                    break;
                case R.id.r8:
                    digits.add("8");
                    password += "8";
                    mEdtxtPassword.setText(password);
                    break;
                case R.id.r9:
                    digits.add("9");
                    password += "9";
                    mEdtxtPassword.setText(password);
                    break;
                case R.id.r0:
                    password += "0";
                    digits.add("0");
                    mEdtxtPassword.setText(password);
                    break;
                default:
                    break;

            }
            // Dots are drawn before exitActivity runs, so the fourth dot shows even when that call
            // then clears the entry.
            InsertDot();
            exitActivity();
        }
    };

    private void exitActivity() {
        // The field always mirrors password, so this fires on the fourth digit; nothing happens
        // for shorter entries.
        if (mEdtxtPassword.getText().length() == 4) {
            // A non-null pass means this is the confirmation entry, compared against the first.
            if (pass != null) {
                if (mEdtxtPassword.getText().toString().equals(pass)) {
                    // commit writes the preference synchronously before the activity finishes.
                    mEditor.putString("password", pass);
                    mEditor.commit();
                    Toast.makeText(this, "Applock Password Set\n Pass: " + pass, Toast.LENGTH_LONG)
                            .show();
                    // The caller receives the passcode as the string extra "pass" alongside
                    // RESULT_OK.
                    Intent it = new Intent();
                    it.putExtra("pass", "" + pass);
                    setResult(Activity.RESULT_OK, it);
                    finish();
                } else {
                    tvMsg.setText("Wrong Match");
                    tvMsg.setTextColor(Color.RED);
                    mEdtxtPassword.setText("");
                    password = "";
                    digits.clear();
                    // The dots are not redrawn here; the shake's end listener does that.
                    ll.startAnimation(shake);
                    vb.vibrate(100);
                }
            } else {
                tvMsg.setText("Confirm Passcode");
                // Concatenating with "" turns the Editable into a String holding the first entry.
                pass = "" + mEdtxtPassword.getText();
                mEdtxtPassword.setText("");
                password = "";
                digits.clear();
                //set cham
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InsertDot();
                    }
                }, 200);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rDelete:
                // digits and password shrink together, so a non-empty list means password has a
                // last character to drop.
                if (!digits.isEmpty()) {
                    // Removes the last character. The digits check stops a delete when nothing has
                    // been typed.
                    password = password.replaceFirst(".$", "");
                    mEdtxtPassword.setText(password);
                    // Removes the list's last element to keep it the same length as password; for
                    // "123" both end with two digits.
                    digits.remove(digits.size() - 1);
                    InsertDot();
                }
                break;
            case R.id.rClose:
                // The caller gets no passcode.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        // The check runs on a Timer thread 500 ms after the pause, so the activity state it sees
        // is the one after the transition settles.
        if (tmanager != null) {
            final Timer t = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the timer in its own task makes it run once and then lets its
                    // thread end.
                    t.cancel();
                    try {
                        // If a call is ringing or the package reported by
                        // Utils.getInActivityProcess is not this app's, the list screen, the main
                        // screen and this one are all finished; any exception here is printed and
                        // the screen check below still runs.
                        if (tmanager.getCallState() == TelephonyManager.CALL_STATE_RINGING
                                || !Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())) {
                            if (ListApplicationActivity.act != null)
                                ListApplicationActivity.act.finish();
                            if (MainActivity.main != null)
                                MainActivity.main.finish();
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // With the screen off, CalculatorActivity is started and the same three
                    // screens are finished, so the user returns to the calculator rather than this
                    // passcode screen.
                    if (!Utils.isScreenOn(manager)) {
                        startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                        if (ListApplicationActivity.act != null)
                            ListApplicationActivity.act.finish();
                        if (MainActivity.main != null)
                            MainActivity.main.finish();
                        finish();
                    }
                }
            };
            t.schedule(tt, 500);
        }
        super.onPause();
    }
}
