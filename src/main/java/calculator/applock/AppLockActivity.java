/*
 * Shows a four-digit passcode screen over a locked app, or over Wi-Fi or Bluetooth being switched
 * on, and lifts that lock when the entry equals the "password" preference. onCreate reads the
 * intent extras and preferences, shows what is locked and wires the eleven keypad buttons to
 * onClick, which builds the entry digit by digit and calls checkPassword on the fourth. A match
 * releases the lock and finishes; a mismatch shakes the dots, and the end of the animation clears
 * the entry for another try.
 */
package calculator.applock;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calculator.Cadenas.R;

import java.io.File;

/**
 * Passcode lock shown over a locked app (MyAppLockService.pack, or the "packName" extra when the
 * accessibility service sends it with "fromAccess"), or over Wi-Fi / Bluetooth being switched on
 * (extras "wifiLock", "btLock"). Four digits are checked against the "password" preference.
 */
public class AppLockActivity extends Activity implements View.OnClickListener {

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    /**
     * The digits typed so far, zero to four characters; onClick never lets it grow past four.
     */
    String password = "";
    String packName;
    boolean fromAccess;
    boolean wifiLock;
    boolean btLock;
    boolean isSound;
    boolean isVib;
    TextView tvMsg;
    TextView tvDots;
    Animation shake;
    Vibrator vb;
    AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        edit = prefs.edit();
        // Key clicks default to on and vibration to off when these preferences were never set.
        isSound = prefs.getBoolean("sound_flag_app", true);
        isVib = prefs.getBoolean("vib_flag_app", false);
        vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        btLock = getIntent().getBooleanExtra("btLock", false);
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        packName = getIntent().getStringExtra("packName");
        // Without the extra, the package comes from MyAppLockService's static pack field; if that
        // is also null, no app icon or name is filled in.
        if (packName == null)
            packName = MyAppLockService.pack;

        // A custom background saved as lock_bg.jpg in the app's files directory takes precedence
        // over the bundled image, decoded with sampling toward the screen's pixel size.
        File bg = new File(getFilesDir() + "/lock_bg.jpg");
        ImageView ivBg = (ImageView) findViewById(R.id.ivLockBg);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (bg.exists())
            ivBg.setImageBitmap(Utils.decodeBitmapFromFile(bg.getAbsolutePath(), dm.widthPixels, dm.heightPixels));
        else
            ivBg.setImageResource(R.drawable.lock_bg);

        ImageView ivAppIcon = (ImageView) findViewById(R.id.ivLockAppIcon);
        TextView tvAppName = (TextView) findViewById(R.id.tvLockAppName);
        // If several extras are set, Wi-Fi takes precedence over Bluetooth, and Bluetooth over a
        // package.
        if (wifiLock) {
            ivAppIcon.setImageResource(R.drawable.wifi);
            tvAppName.setText("Wi-Fi");
        } else if (btLock) {
            ivAppIcon.setImageResource(R.drawable.bluetooth);
            tvAppName.setText("Bluetooth");
        } else if (packName != null) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(packName, 0);
                ivAppIcon.setImageDrawable(info.loadIcon(pm));
                tvAppName.setText(info.loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                tvAppName.setText(packName);
            }
        }

        tvMsg = (TextView) findViewById(R.id.tvLockMsg);
        tvDots = (TextView) findViewById(R.id.tvLockDots);
        tvAppName.setTypeface(Utils.tf);
        tvMsg.setTypeface(Utils.tf);

        // Only the ten digit keys and delete get the click handler; onClick appends the tapped
        // button's own text, so each digit key's label is what enters the passcode.
        int[] keys = {R.id.btnLock0, R.id.btnLock1, R.id.btnLock2, R.id.btnLock3, R.id.btnLock4,
                R.id.btnLock5, R.id.btnLock6, R.id.btnLock7, R.id.btnLock8, R.id.btnLock9, R.id.btnLockDelete};
        for (int id : keys) {
            findViewById(id).setOnClickListener(this);
            findViewById(id).setOnTouchListener(new BtnTouchListener(getApplicationContext()));
            ((TextView) findViewById(id)).setTypeface(Utils.tf);
        }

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
                // The entry is cleared only after the shake ends, so password holds four digits
                // while it runs and onClick ignores new digits until the screen is reset.
                password = "";
                showDots();
                tvMsg.setText(R.string.applock_enter_passcode);
                tvMsg.setTextColor(Color.WHITE);
            }
        });
        showDots();
    }

    @Override
    public void onClick(View v) {
        if (isSound)
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5f);
        if (isVib)
            vb.vibrate(30);
        if (v.getId() == R.id.btnLockDelete) {
            if (password.length() > 0)
                password = password.substring(0, password.length() - 1);
            showDots();
            return;
        }
        if (password.length() >= 4)
            return;
        password += ((TextView) v).getText().toString();
        showDots();
        // The check runs once, on the fourth digit; for example, after 1, 2, 3, 4 the entry "1234"
        // is compared with the stored value.
        if (password.length() == 4)
            checkPassword();
    }

    /**
     * Builds one filled circle per typed digit and hollow circles for the rest, each followed by a
     * space that trim removes at the end; two typed digits show "● ● ○ ○".
     */
    void showDots() {
        String dots = "";
        for (int i = 0; i < 4; i++)
            dots += i < password.length() ? "\u25CF " : "\u25CB ";
        tvDots.setText(dots.trim());
    }

    private void checkPassword() {
        // With no stored passcode the default is null, so no entry matches.
        if (password.equals(prefs.getString("password", null))) {
            if (wifiLock || btLock) {
                try {
                    // The stored disabled flag is cleared and written synchronously with commit
                    // before the radio is switched on.
                    if (wifiLock) {
                        edit.putBoolean("wifiDisabled", false);
                        edit.commit();
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        wifiManager.setWifiEnabled(true);
                    } else {
                        edit.putBoolean("btDisabled", false);
                        edit.commit();
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (packName != null) {
                // The accessibility service's static list is edited directly and stays that way
                // until the service reloads it from the database; otherwise MyAppLockService is
                // told through ACTION_REMOVE_APP.
                if (fromAccess) {
                    WindowChangeDetectingService.locked_list.remove(packName);
                } else {
                    Intent itRemoveApp = new Intent(Utils.ACTION_REMOVE_APP);
                    itRemoveApp.putExtra("packName", packName);
                    sendBroadcast(itRemoveApp);
                }
            }
            finish();
            overridePendingTransition(0, R.anim.lock_fade_out);
        } else {
            tvMsg.setText(R.string.applock_wrong_passcode);
            tvMsg.setTextColor(Color.RED);
            tvDots.startAnimation(shake);
            if (isVib)
                vb.vibrate(200);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen instead of simply closing the lock, so finishing this
        // activity does not uncover the locked app.
        Intent it_Home = new Intent(Intent.ACTION_MAIN);
        it_Home.addCategory(Intent.CATEGORY_HOME);
        it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it_Home);
        finish();
    }
}
