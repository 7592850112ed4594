/*
 * Runs the app-lock settings screen. It loads each option from the default SharedPreferences into
 * switches and labels, writes every change straight back through one shared Editor, and opens
 * other screens or dialogs for passcode, pattern, themes, cover, intruder and accessibility. A
 * lock-type change goes through startActivityForResult and takes effect in onActivityResult, and
 * changing the pattern first requires confirming the current one. Freezing the lock schedules an
 * alarm broadcast and flips the startApplock and isFrozen flags. When the screen stops, a delayed
 * check closes this and the sibling settings screens, and returns to the calculator if the display
 * is off.
 */
package calculator.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calculator.Cadenas.AlarmReciever;
import com.calculator.Cadenas.AppIntruderActivity;
import com.calculator.Cadenas.CalculatorActivity;
import com.calculator.Cadenas.CoverActivity;
import com.calculator.Cadenas.DialogUtils;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.R;
import com.calculator.Cadenas.SettingActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import secret.applock.lockpattern.LockPatternActivity;

public class ApplockSettingActivity extends Activity implements View.OnClickListener{

    /**
     * Static handle to the instance, set in onCreate; the onStop timer and the lock-type dialog
     * use it, and it always points at the most recently created instance.
     */
    public static ApplockSettingActivity act;
    SwitchCompat vib;
    SwitchCompat sound;
    SwitchCompat stealthMode;
    SwitchCompat uninstallBtn;
    SwitchCompat lockNewBtn;
    TextView tvLockType;
    TextView tvImmediate;
    TextView tvFreezeTime;
    TextView tvAccesibility;
    TextView tvNewFakeCover;
    TextView tvNewIntruder;
    View llPattern;
    View llPasscode;
    View vNightMode;
    /**
     * Set just before the system accessibility settings open, so the delayed check in onStop does
     * not close these screens; onStart clears it when the user comes back.
     */
    boolean openForSettings;
    /**
     * Cached in onCreate and refreshed in every onStart, because the user can change it in system
     * settings while this screen is hidden.
     */
    boolean isAccessibilityOn;
    SharedPreferences prefs;
    PowerManager manager;
	SensorManager sensorManager;
    Sensor accelerometerSensor;
    /**
     * Face-down action read from "selectedPos": 0 opens the home screen, 1 the saved app, 2 the
     * saved URL; any other value does nothing.
     */
    public int newPosition;
    String URLInput;
    /**
     * Starts false, so the first face-down reading after the listener is registered fires the
     * action.
     */
    boolean isOpened;

    TelephonyManager tmanager;
    /**
     * One Editor shared by all handlers; each put is followed at once by a synchronous commit, so
     * every change is stored before the handler returns.
     */
    SharedPreferences.Editor edit;
    /**
     * Request codes used only to tell results apart in onActivityResult; they must stay distinct
     * from 121 and confirm_pattern.
     */
    private final int selectPasscodeType = 987;
    private final int selectPatternType = 654;

    /**
     * Registered only when the "faceDown" preference is true; it is re-registered in onResume and
     * removed in onStop.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(final Sensor sensor, int accuracy) {
        }
        @Override
        public void onSensorChanged(final SensorEvent event) {
            try {
                // values[2] is acceleration along the screen's z axis in m/s². Gravity makes it
                // about +9.8 when the device lies face up and about -9.8 face down. So z = -9.7
                // fires the action, z = 9.8 re-arms it, and z = 3 (tilted) changes nothing.
                float  z_value=event.values[2];
                // react only when the device lies face down
                if (!(z_value > 9 && z_value < 10) && (z_value > -10 && z_value < -9)) {
                // isOpened lets the face-down action fire only once until the device faces up
                // again.
                if(!isOpened) {
                    isOpened=true;
                if (newPosition == 1) {
                    // Reads the app package stored earlier under "Package_Name" and hands it to
                    // Utils.launchApp.
                    String packageName = prefs.getString("Package_Name", null);
                    Utils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                }
                if (newPosition == 2) {
                    URLInput = prefs.getString("URL_Name", null);
                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput));
                    startActivity(openUrlIntent);
                }
                if (newPosition == 0) {
                    // A home intent with FLAG_ACTIVITY_NEW_TASK takes the user to the launcher,
                    // leaving this screen in the background.
                    Intent it_Home = new Intent(Intent.ACTION_MAIN);
                    it_Home.addCategory(Intent.CATEGORY_HOME);
                    it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it_Home);
                }
            }
            } else if (z_value > 9 && z_value < 10) {
                isOpened = false;
            }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onPause() {
        // Passing 0 gives the next screen no entry animation and plays R.anim.exit for this one
        // each time it pauses.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_applock_setting);

        vNightMode=findViewById(R.id.viewNightMode);
        Utils.setViewNightMode(vNightMode);

        // prefs has to be assigned before any of the reads below.
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        act = this;
        manager=(PowerManager)getSystemService(Context.POWER_SERVICE);

        tmanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A single Editor is created here, and every listener and dialog in the class reuses it.
        edit=prefs.edit();

        tvLockType=(TextView)findViewById(R.id.textView6); 
        tvLockType.setTypeface(Utils.tf);

        // This one flag picks both the label text and which of the two change rows (pattern or
        // passcode) is visible; onActivityResult keeps all three in step later.
        boolean isPattern=prefs.getBoolean("isPattern",false);
        tvLockType.setText(isPattern ? "Pattern" : "Passcode");

        View rlChangepwd=findViewById(R.id.rl_changePassword);
        rlChangepwd.setOnClickListener(this);
        View rlApplockType=findViewById(R.id.rl_LockType);

        llPattern=findViewById(R.id.llPattern);
        llPasscode=findViewById(R.id.llPasscode);
        llPattern.setVisibility(isPattern ? View.VISIBLE : View.GONE);
        llPasscode.setVisibility(isPattern ? View.GONE : View.VISIBLE);

        View rl_Pattern=findViewById(R.id.rl_changePattern);
       View rlBackgraund=findViewById(R.id.rl_lock_themes);

        rl_Pattern.setOnClickListener(this);
        rlApplockType.setOnClickListener(this);
        rlBackgraund.setOnClickListener(this);

        isAccessibilityOn=Utils.isAccessibilitySettingsOn(getApplicationContext());

        findViewById(R.id.rl_intruder).setOnClickListener(this);
        findViewById(R.id.rl_fakecover).setOnClickListener(this);
        findViewById(R.id.rlAccess).setOnClickListener(this);
        findViewById(R.id.rlLockNew).setOnClickListener(this);

        tvFreezeTime=(TextView)findViewById(R.id.tvFreezeTime);
        tvImmediate=(TextView)findViewById(R.id.tvImmediately);
        tvAccesibility=(TextView)findViewById(R.id.tvAccessibility);
        tvAccesibility.setText(isAccessibilityOn ? "Enabled" : "Turn on Accessibility Service");
        tvNewFakeCover=(TextView)findViewById(R.id.tvNewFakeCover);
        tvNewIntruder=(TextView)findViewById(R.id.tvNewIntruder);

        // The "new" badges default to visible and stay so until the user opens that entry once;
        // onClick then hides them and stores false.
        tvNewFakeCover.setVisibility(prefs.getBoolean("tvNewFakeCover",true) ? View.VISIBLE : View.GONE);
        tvNewIntruder.setVisibility(prefs.getBoolean("tvNewIntruder",true) ? View.VISIBLE : View.GONE);

        // frozenTime is written by scheduleAlarm, and it is shown only while isFrozen is true.
        if(prefs.getBoolean("isFrozen",false)){
            tvFreezeTime.setText("Disabled until "+prefs.getString("frozenTime",""));
        }
        // "immediately" defaults to true; showRelockAppsDialog is the only place in this class
        // that writes it.
        tvImmediate.setText(prefs.getBoolean("immediately",true) ? "Immediately": "After screen turns off");

        tvImmediate.setTypeface(Utils.tf);
        tvFreezeTime.setTypeface(Utils.tf);

        sound=(SwitchCompat)findViewById(R.id.sound_btn);
        vib=(SwitchCompat)findViewById(R.id.vib_btn);
        stealthMode=(SwitchCompat)findViewById(R.id.stealth_btn);

        // Initial states are set before the listeners are attached, so these setChecked calls do
        // not write the preferences back.
        stealthMode.setChecked(prefs.getBoolean("stealthMode",false));
        sound.setChecked(prefs.getBoolean("sound_flag_app",true));
        vib.setChecked(prefs.getBoolean("vib_flag_app",false));

        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edit.putBoolean("sound_flag_app", isChecked);
                edit.commit();
            }
        });

        vib.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edit.putBoolean("vib_flag_app", isChecked);
                edit.commit();
            }
        });

        stealthMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edit.putBoolean("stealthMode", isChecked);
                edit.commit();
            }
        });

        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });

        // Tapping the whole row toggles the switch, which fires the switch's listener and commits
        // the new value.
        findViewById(R.id.rl_stealth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               stealthMode.setChecked(!stealthMode.isChecked());
            }
        });

        findViewById(R.id.rlSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sound.setChecked(!sound.isChecked());
            }
        });

        findViewById(R.id.rlVib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vib.setChecked(!vib.isChecked());
            }
        });

        ((TextView)findViewById(R.id.textView2)).setTypeface(Utils.tf);
        ((TextView)findViewById(R.id.textView14)).setTypeface(Utils.tf);

        ((TextView)findViewById(R.id.textView4)).setTypeface(Utils.tf);
        ((TextView)findViewById(R.id.textView5)).setTypeface(Utils.tf);
        ((TextView)findViewById(R.id.textView6)).setTypeface(Utils.tf);
        ((TextView)findViewById(R.id.textView20)).setTypeface(Utils.tf);
        ((TextView)findViewById(R.id.textView66)).setTypeface(Utils.tf);
        ((TextView)findViewById(R.id.textView31)).setTypeface(Utils.tf);

        uninstallBtn=(SwitchCompat)findViewById(R.id.uninstall_btn);
        // As with the other switches, the stored state is applied before a listener exists, so
        // nothing is written back during setup.
        uninstallBtn.setChecked(prefs.getBoolean("uninstallProtection",false));

        lockNewBtn=(SwitchCompat)findViewById(R.id.lock_new_btn);
        lockNewBtn.setChecked(prefs.getBoolean("instaLock",false));

        lockNewBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edit.putBoolean("instaLock",isChecked);
                edit.commit();
            }
        });

        // Stores the flag, marks the package-installer row in the database as locked (1) or
        // unlocked (0), and updates the in-memory list of whichever lock service has a non-null
        // list.
        uninstallBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edit.putBoolean("uninstallProtection",isChecked);
                edit.commit();
                DBHelper db= new DBHelper(getApplicationContext());
                // The installer package name depends on the SDK level: Android M (API 23) and
                // later use the first name, earlier versions the second.
                String packName=Build.VERSION.SDK_INT >=Build.VERSION_CODES.M ?  "com.google.android.packageinstaller": "com.android.packageinstaller";
                db.updateApp(packName, isChecked ? 1 : 0);
                if(isChecked) {
                    // Only one list is changed, and MyAppLockService's list is checked first; if
                    // both are null, only the database and the preference change.
                    if (MyAppLockService.locked_list != null)
                        MyAppLockService.locked_list.add(packName);
                    else if (WindowChangeDetectingService.locked_list != null)
                        WindowChangeDetectingService.locked_list.add(packName);
                }
                else{
                    if (MyAppLockService.locked_list != null)
                        MyAppLockService.locked_list.remove(packName);
                    else if (WindowChangeDetectingService.locked_list != null)
                        WindowChangeDetectingService.locked_list.remove(packName);
                }
            }
        });

        findViewById(R.id.rlFreeze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFreezeAlertDialog();
            }
        });

        findViewById(R.id.rlRelock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRelockAppsDialog();
            }
        });

        findViewById(R.id.rlUninstallProtection).setOnClickListener(this);
        // If anything in the sensor lookup throws, for example get(0) when the list of
        // accelerometers is empty, the catch skips registration here.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                newPosition = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }catch (Exception e){}

    }

    @Override
    protected void onStop() {
        // Unregistering while stopped keeps the sensor from running in the background; onResume
        // registers the listener again.
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(accelerometerListener);
        } catch (Exception e) {}

        // The check runs once on a timer thread 500 ms later, so the foreground state it reads is
        // the one after the user has left the screen.
        if (tmanager != null) {
            final Timer timer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling at the start ends the Timer's thread; the task is one-shot
                    // anyway.
                    timer.cancel();
                    try {
                        // If a call is ringing or the foreground process is no longer this
                        // package, the settings screens close, unless the user was sent to
                        // accessibility settings (openForSettings). Example: after pressing Home
                        // the process check fails and all settings screens finish.
                        if (Utils.isRinging(tmanager) || !Utils.getInActivityProcess(act).equals(getPackageName())) {
                            if (!openForSettings) {
                                if (MainActivity.main != null) MainActivity.main.finish();
                                if (SettingActivity.act != null) SettingActivity.act.finish();
                                if (ListApplicationActivity.act != null)  ListApplicationActivity.act.finish();
                                finish();
                            }
                        }
                    }catch (Exception e){e.printStackTrace();}
                    // This branch ignores openForSettings. If the display is off, the calculator
                    // is shown again and every settings screen is finished, so waking the device
                    // does not land back in settings.
                    if(!Utils.isScreenOn(manager)){
                        startActivity(new Intent(getApplicationContext(),CalculatorActivity.class));
                        if (MainActivity.main != null) MainActivity.main.finish();
                        if (SettingActivity.act != null) SettingActivity.act.finish();
                        if (ListApplicationActivity.act != null)  ListApplicationActivity.act.finish();
                        finish();
                    }
                }};
            timer.schedule(tt, 500);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Sends the stop broadcast on destroy only when the accessibility service is on.
        if(isAccessibilityOn) {
            sendBroadcast(new Intent(Utils.ACTION_STOP_SELF));
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Stored as "isAccess" as well, so the value reflects the latest system setting each time
        // the screen becomes visible.
        isAccessibilityOn = Utils.isAccessibilitySettingsOn(getApplicationContext());
        tvAccesibility.setText(isAccessibilityOn ? "Enabled" : "Turn on Accessibility Service");

        edit.putBoolean("isAccess",isAccessibilityOn);
        edit.commit();

        // Returning from accessibility settings clears the flag. If the service is now on, the
        // stop broadcast is sent.
        if (openForSettings) {
            openForSettings = false;
            if (isAccessibilityOn) {
                sendBroadcast(new Intent(Utils.ACTION_STOP_SELF));
            }
        }
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_changePattern:
                // Changing the pattern first runs a compare of the current pattern; a RESULT_OK
                // for confirm_pattern then leads to startPatternCreateActivity.
                Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
                intent.putExtra("isStealthMode", false);
                intent.putExtra("fromReset", true);
                startActivityForResult(intent, confirm_pattern);
            break;

            case R.id.rl_LockType:
                // The dialog receives the static instance rather than this.
                DialogUtils.showLockTypeDialog(act);
            break;

            case R.id.rl_changePassword:
                // For request code 121, onActivityResult only shows a toast when the result is not
                // RESULT_OK; success needs no extra handling here.
                Intent it=new Intent(getApplicationContext(), SetAppPwdActivity.class);
                it.putExtra("isFromReset",true);
                startActivityForResult(it,121);
                break;

            case R.id.rl_lock_themes:
                startActivity(new Intent(getApplicationContext(),BackGroundsActivity.class));

                break;

            case R.id.rl_fakecover:
                startActivity(new Intent(getApplicationContext(),CoverActivity.class));

                // The badge is hidden and the "false" is saved only on the first visit; later
                // visits skip the commit.
                if(tvNewFakeCover.getVisibility()==View.VISIBLE){
                    tvNewFakeCover.setVisibility(View.GONE);
                    edit.putBoolean("tvNewFakeCover",false);
                    edit.commit();
                }
                break;

            case R.id.rl_intruder:
                startActivity(new Intent(getApplicationContext(),AppIntruderActivity.class));

                if(tvNewIntruder.getVisibility()==View.VISIBLE){
                    tvNewIntruder.setVisibility(View.GONE);
                    edit.putBoolean("tvNewIntruder",false);
                    edit.commit();
                }
                break;

            case R.id.rlUninstallProtection:
                // Toggling the switch runs its listener, which updates the preference, the
                // database and the locked list.
                uninstallBtn.setChecked(!uninstallBtn.isChecked());
                break;

            case R.id.rlLockNew:
                lockNewBtn.setChecked(!lockNewBtn.isChecked());
                break;

            case R.id.rlAccess:
                // When the service is off, the system settings open with openForSettings set, so
                // the onStop check leaves these screens open. When it is on, the user is asked to
                // confirm before going there.
                if (!isAccessibilityOn) {
                    openForSettings = true;
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    Toast.makeText(getApplicationContext(), "Tap on Calculaltor", Toast.LENGTH_LONG).show();
                } else {
                    showDisableDialog();
                }
                break;
        }
    }

    /**
     * Instance field, but it is used like the other request codes and matched in onActivityResult.
     */
    private int confirm_pattern = 998;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch is keyed by the request code that started the activity; codes not listed
        // fall through to super.
        if (requestCode == 121) {
            if (resultCode != RESULT_OK)
                Toast.makeText(act, "Password did not changed ", Toast.LENGTH_LONG).show();
        } else if (requestCode == selectPasscodeType) {
            // The preference, label and visible row change only on RESULT_OK, so a cancelled setup
            // keeps the previous lock type.
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Passcode has been set", Toast.LENGTH_LONG).show();
                edit.putBoolean("isPattern", false);
                edit.commit();
                tvLockType.setText("Passcode");
                llPattern.setVisibility(View.GONE);
                llPasscode.setVisibility(View.VISIBLE);
            } else
                Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
        } else if (requestCode == selectPatternType) {
            if (resultCode == RESULT_OK) {
                edit.putBoolean("isPattern", true);
                edit.commit();
                tvLockType.setText("Pattern");
                llPattern.setVisibility(View.VISIBLE);
                llPasscode.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Pattern has been set", Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
        } else if (requestCode == confirm_pattern) {
            // Only a confirmed current pattern leads on to creating a new one; a failed or
            // cancelled compare does nothing.
            if (resultCode == RESULT_OK) {
                startPatternCreateActivity();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startPasscodeCreateActivity() {
        Intent it = new Intent(getApplicationContext(), SetAppPwdActivity.class);
        startActivityForResult(it, selectPasscodeType);
    }

    public void startPatternCreateActivity() {
        Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class);
        startActivityForResult(intent, selectPatternType);
    }

    /**
     * Reads the preference fresh on every call rather than a cached value, so it reflects the
     * latest onActivityResult commit.
     */
    public boolean isLockTypePattern() {
        return prefs.getBoolean("isPattern", false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showFreezeAlertDialog() {
        // options and time are parallel arrays indexed by the tapped item. Example: item 2 maps to
        // 10800000 ms, which is 3 × 3600000, so the alarm fires three hours from now.
        CharSequence options[] = new CharSequence[] {"Enable App Lock", "Disable for 1 hour", "Disable for 3 hour", "Disable for 6 hour", "Disable for 9 hour", "Disable for 12 hour"};
        final long time[] = {0,3600000, 10800000, 21600000, 32400000, 43200000};

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Set Time");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        Intent intentAlarm = new Intent(getApplicationContext(), AlarmReciever.class);
                        // The intent target and request code 1 match scheduleAlarm, so this yields
                        // the same PendingIntent. Cancelling it and its alarm removes any pending
                        // unfreeze.
                        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                        pIntent.cancel();
                        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
                        alarmManager.cancel(pIntent);
                        tvFreezeTime.setText("App Lock Enabled");
                        edit.putBoolean("startApplock",true);
                        edit.putBoolean("isFrozen",false);
                        edit.commit();
                        // The lock service is restarted here only when accessibility is off; with
                        // it on, nothing is started.
                        if(!isAccessibilityOn) {
                            startService(new Intent(getApplicationContext(), MyAppLockService.class));
                            sendBroadcast(new Intent(Utils.ACTION_UPDATE));
                        }
                        break;
                    default:
                        // Items 1–5 all land here, and time[item] gives the delay in milliseconds.
                        scheduleAlarm(System.currentTimeMillis() + time[item]);
                        edit.putBoolean("startApplock",false);
                        edit.putBoolean("isFrozen",true);
                        edit.commit();
                        // Stops the running lock until the alarm fires.
                        sendBroadcast(new Intent(Utils.ACTION_STOP_SELF));
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showRelockAppsDialog() {
        CharSequence options[] = new CharSequence[] {"Immediately", "After screen turns off"};
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Re-Lock App");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Both choices share the single commit after the switch.
                switch (item) {
                    case 0:
                        edit.putBoolean("immediately",true);
                        tvImmediate.setText("Immediately");
                        break;
                    case 1:
                        edit.putBoolean("immediately",false);
                        tvImmediate.setText("After screen turns off");
                        break;
                }
                edit.commit();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Uses wall-clock time with RTC_WAKEUP, so the alarm fires even if the device is asleep.
     * Reusing request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent, so a new
     * freeze replaces the previous alarm.
     */
    public void scheduleAlarm(long triggerTime) {
        Intent intentAlarm = new Intent(getApplicationContext(), AlarmReciever.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
        // "hh:mm aa" gives a 12-hour time with AM/PM and no date. Example: a trigger at 14:05
        // becomes "02:05 PM". The result is stored in frozenTime so onCreate can show it again.
        String formattedDate = new SimpleDateFormat("hh:mm aa").format(new Date(triggerTime));
        tvFreezeTime.setText("Disabled until " + formattedDate);
        edit.putString("frozenTime",formattedDate);
        edit.commit();
    }

    @Override
    protected void onResume() {
        // Registers the listener again after onStop removed it; sensorManager stays null when
        // face-down mode is off, so nothing happens then.
        try {
            if (sensorManager != null)
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {}
        super.onResume();
    }

    private void showDisableDialog() {
        // The custom dialog reuses the exit-dialog layout: its rlExit row confirms and its
        // rlCancel row only dismisses.
        final Dialog d = new Dialog(ApplockSettingActivity.this, R.style.CustomDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.exit_dialog, null);
        d.setContentView(view);
        TextView tvDialogText=(TextView)view.findViewById(R.id.tv_dialogText);
        tvDialogText.setTypeface(Utils.tf);
        // The dp value is converted to pixels and passed to setTextSize as a pixel size.
        tvDialogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertDpToPixel(10,getApplicationContext()));
        tvDialogText.setText("Disable accessibily service for app lock?");

        view.findViewById(R.id.rlExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving, so the delayed check in onStop does not finish these screens
                // while the user is in system settings.
                openForSettings = true;
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                Toast.makeText(getApplicationContext(), "Turn on for Calculator", Toast.LENGTH_LONG).show();
                d.dismiss();
            }
        });
        view.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

}
