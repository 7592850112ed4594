/*
 * Shows a pattern lock screen that runs in one of three modes chosen by the intent action:
 * recording a new pattern over two draws, checking a drawn pattern against a stored one, or
 * redrawing a generated captcha pattern. Static helpers build those intents and start them for a
 * result. onCreate reads extras and settings, then initContentView builds the views and wires the
 * pattern listener, whose callbacks pass each finished pattern to doCheckAndCreatePattern or
 * doComparePattern. Those do their matching in a LoadingView task and end in finishWithResultOk or
 * finishWithNegativeResult, which report through the activity result, an optional ResultReceiver
 * and optional PendingIntents. When opened by the app locker, the screen can also accept a
 * fingerprint, hide behind a fake crash dialog, photograph whoever reaches a set number of wrong
 * attempts, and turn Wi-Fi or Bluetooth back on at unlock.
 */
package secret.applock.lockpattern;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.BackGroundsActivity;
import calculator.applock.MyAppLockService;
import calculator.applock.Preview;
import calculator.applock.Utils;
import calculator.applock.WindowChangeDetectingService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.calculator.Cadenas.DbIntruderData;
import com.calculator.Cadenas.FingerprintHandler;
import com.example.ptnlib.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import lockpattern.utils.AlpSettings;
import lockpattern.utils.Encrypter;
import lockpattern.utils.InvalidEncrypterException;
import lockpattern.utils.LoadingView;
import lockpattern.utils.ResourceUtils;
import lockpattern.utils.UI;

/**
 * The intent action is read again at every step rather than cached, so each handler below branches
 * on getIntent().getAction(). The intent's extras also serve as working storage for the pattern
 * being created and for the captcha sample.
 */
public class LockPatternActivity extends Activity {

	/**
	 * Prefix for every action and extra name below, so the keys are unique to this class; it also
	 * serves as the log tag.
	 */
	private static final String CLASSNAME = LockPatternActivity.class.getName();

	public static final String ACTION_CREATE_PATTERN = CLASSNAME
			+ ".CREATE_PATTERN";

	public static final String ACTION_COMPARE_PATTERN = CLASSNAME
			+ ".COMPARE_PATTERN";

	public static final String ACTION_VERIFY_CAPTCHA = CLASSNAME
			+ ".VERIFY_CAPTCHA";

	public static final String EXTRA_RETRY_COUNT = CLASSNAME + ".RETRY_COUNT";

	public static final String EXTRA_THEME = CLASSNAME + ".THEME";

	public static final String EXTRA_PATTERN = CLASSNAME + ".PATTERN";

	public static final String EXTRA_RESULT_RECEIVER = CLASSNAME
			+ ".RESULT_RECEIVER";

	public static final String EXTRA_PENDING_INTENT_OK = CLASSNAME
			+ ".PENDING_INTENT_OK";

	public static final String EXTRA_PENDING_INTENT_CANCELLED = CLASSNAME
			+ ".PENDING_INTENT_CANCELLED";

	public static final String EXTRA_PENDING_INTENT_FORGOT_PATTERN = CLASSNAME
			+ ".PENDING_INTENT_FORGOT_PATTERN";

	/**
	 * Time in milliseconds that a wrong or too-short pattern stays on screen before
	 * mLockPatternViewReloader clears it.
	 */
	private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000L;

	/**
	 * Request code for BackGroundsActivity; onActivityResult reloads the background only for this
	 * code together with RESULT_OK.
	 */
	protected static final int REQ_THEME_CHANGED = 999;

	/**
	 * Custom result codes, kept apart from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_FAILED = 2;

	public static final int RESULT_FORGOT_PATTERN = 3;

	/**
	 * Alias of the AndroidKeyStore key that generateKey creates and cipherInit reads back; both
	 * methods must use the same name.
	 */
	private static final String KEY_NAME = "example_key";

	/**
	 * Failed attempts in the current session; it is returned as EXTRA_RETRY_COUNT and checked
	 * against mMaxRetries.
	 */
	private int mRetryCount = 0;

	private LockPatternView mLockPatternView;

	private Button mBtnConfirm;

	/**
	 * Step in create mode: CONTINUE while the first draw is taken, DONE while the confirmation
	 * draw is taken. It is null until initContentView first sets it to CONTINUE.
	 */
	private ButtonOkCommand mBtnOkCmd;

	private TextView mTextInfo;

	/**
	 * Limits filled in by loadSettings: the fewest dots a new pattern needs, the wrong attempts
	 * allowed before giving up, and the number of dots in a generated captcha.
	 */
	private int mMinWiredDots;

	private int mMaxRetries;

	private int mCaptchaWiredDots;

	/**
	 * One result intent is reused for every outcome. onCreate registers it with RESULT_CANCELED,
	 * so leaving without an explicit result reports a cancel.
	 */
	private Intent mIntentResult;

	private View mViewGroupProgressBar;

	/**
	 * Background task that is currently matching or encoding a pattern; it is kept so that back
	 * and onDestroy can cancel it.
	 */
	private LoadingView<Void, Void, Object> mLoadingView;

	private boolean mAutoSave;

	private boolean mStealthMode;

	boolean isFromLock;

	/**
	 * Holds the "isMute" preference, which defaults to true. System sounds are muted around the
	 * intruder photo only when this is false.
	 */
	boolean isSound;
	private View mFooter;
	private Button mBtnCancel;
	private FingerprintManager fingerprintManager;
	private KeyguardManager keyguardManager;
	private Cipher cipher;
	private FingerprintManager.CryptoObject cryptoObject;
	private String packName;
	FingerprintHandler helper;
	boolean fromReset;
	boolean fromAccess;
	RelativeLayout rlMain;
	private KeyStore keyStore; // Variable used for storing the key in the Android
								// Keystore container
	private KeyGenerator keyGenerator; // Variable used for
										// generating the
										// key
	SharedPreferences mSharedPreference;
	SharedPreferences.Editor mEditor;

	/**
	 * Wrong compare attempts counted by captureSelfie. The photo is taken only on the attempt
	 * where this count equals tryCount, which comes from the "tryCount" preference and defaults to
	 * 1.
	 */
	private int wrongCount = 0;
	boolean wifiLock;
	boolean btLock;
	int tryCount;
	Preview preview;
	Camera camera;

	/**
	 * Rotation in degrees applied to the intruder photo, derived in captureSelfie from how the
	 * camera is mounted.
	 */
	int orientaion;
	/**
	 * Directory under internal files where intruder photos go. It ends in a slash so that file
	 * names can be appended directly.
	 */
	String path;
	/**
	 * Screen size in pixels, captured in onCreate and used as the target size when intruder photos
	 * are scaled down.
	 */
	private int width;
	private int height;
	private AdView mAdView;

	/**
	 * Optional pattern encoder set by loadSettings. When it is null, patterns are stored and
	 * compared as the SHA-1 strings produced by LockPatternUtils.
	 */
	private Encrypter mEncrypter;

	/**
	 * Intent carrying ACTION_CREATE_PATTERN; on RESULT_OK the result holds the encoded pattern
	 * under EXTRA_PATTERN.
	 */
	public static Intent newIntentToCreatePattern(Context context) {
		return new Intent(ACTION_CREATE_PATTERN, null, context,
				LockPatternActivity.class);
	}

	public static void startToCreatePattern(Object caller, Context context,
			int requestCode) {
		call_startActivityForResult(caller,
				newIntentToCreatePattern(context), requestCode);
	}

	/**
	 * Calls startActivityForResult(Intent, int) by reflection, so the caller can be any object
	 * that has that public method, such as an Activity or a fragment. Any failure to find or
	 * invoke the method is logged and rethrown as a RuntimeException, so a caller without that
	 * method fails at once.
	 */
	public static void call_startActivityForResult(
			Object caller, Intent intent, int requestCode) {
		try {
			Method method = caller.getClass().getMethod("startActivityForResult",
					new Class[] { Intent.class, Integer.TYPE });
			method.setAccessible(true);
			method.invoke(caller, new Object[] { intent, Integer.valueOf(requestCode) });

		} catch (Throwable t) {
			Log.e(LockPatternActivity.CLASSNAME, t.getMessage(), t);
			throw new RuntimeException(t);
		}
	}

	/**
	 * A null pattern leaves out EXTRA_PATTERN, and doComparePattern then falls back to the pattern
	 * saved in AlpSettings. A pattern that is given must be in the same encoded form that creation
	 * returns.
	 */
	public static Intent newIntentToComparePattern(Context context,
			char[] pattern) {
		Intent result = new Intent(ACTION_COMPARE_PATTERN, null, context,
				LockPatternActivity.class);

		if (pattern != null) {
			result.putExtra(EXTRA_PATTERN, pattern);
		}

		return result;
	}

	public static void startToComparePattern(Object caller, Context context,
			int requestCode, char[] pattern) {
		call_startActivityForResult(caller,
				newIntentToComparePattern(context, pattern), requestCode);
	}

	/**
	 * No pattern is attached here. initContentView generates one with mCaptchaWiredDots dots and
	 * stores it back in the intent's extras.
	 */
	public static Intent newIntentToVerifyCaptcha(Context context) {
		return new Intent(ACTION_VERIFY_CAPTCHA, null, context,
				LockPatternActivity.class);
	}

	public static void startToVerifyCaptcha(Object caller, Context context,
			int requestCode) {
		call_startActivityForResult(caller,
				newIntentToVerifyCaptcha(context), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and before the attribute lookup below,
		// because that lookup resolves against the active theme.
		if (getIntent().hasExtra(EXTRA_THEME)) {
			setTheme(getIntent().getIntExtra(EXTRA_THEME,
					R.style.Alp_42447968_Theme_Dark));
		}
		fromAccess =  getIntent().getBooleanExtra("fromAccess", false);

		int resThemeResources = ResourceUtils.resolveAttribute(
				this, R.attr.alp_42447968_theme_resources);

		// Zero means the active theme does not define the resource attribute. The screen cannot
		// style itself without it, so startup stops here.
		if (resThemeResources == 0)
		{
			throw new RuntimeException(
					"Please provide theme resource via attribute `alp_42447968_theme_resources`. For example: <item name=\"alp_42447968_theme_resources\">@style/Alp_42447968.ThemeResources.Light</item>");
		}

		getTheme().applyStyle(resThemeResources, true);

		super.onCreate(savedInstanceState);
		// Auto-save is turned on before loadSettings, so mAutoSave is true unless the manifest
		// meta-data overrides it. The stealth flag from the intent is also written to settings so
		// that loadSettings reads it back.
		AlpSettings.Security.setAutoSavePattern(this, true);
		boolean isStealthMode = getIntent().getBooleanExtra("isStealthMode", false);
		isFromLock = getIntent().getBooleanExtra("isFromLock", false);
		fromReset = getIntent().getBooleanExtra("fromReset", false);
		AlpSettings.Display.setStealthMode(this, isStealthMode);
		loadSettings();

		// The result is preset to RESULT_CANCELED so that any exit path that does not call
		// setResult again still returns a defined outcome.
		mIntentResult = new Intent();
		setResult(RESULT_CANCELED, mIntentResult);
		
		// initContentView also sets packName from the intent, and the fake cover below needs that
		// name for the app label.
		initContentView();
		mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// Ads load only when "hideAd" is explicitly false and only on the compare screen. The ad
		// container stays hidden until an ad arrives.
		if (!mSharedPreference.getBoolean("hideAd", true)) {
			if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
				mAdView = (AdView) findViewById(R.id.adView);
				mAdView.loadAd(new AdRequest.Builder().build());
				mAdView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
						super.onAdLoaded();
					}
				});
			}
		}
		isSound = mSharedPreference.getBoolean("isMute", true);
		mEditor = mSharedPreference.edit();
		wifiLock = getIntent().getBooleanExtra("wifiLock", false);
		btLock = getIntent().getBooleanExtra("btLock", false);
		path = getFilesDir() + "/selfieVault/";
		tryCount = mSharedPreference.getInt("tryCount", 1);
		rlMain = (RelativeLayout) findViewById(R.id.rll_main);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;

		// Fingerprint unlock is offered only when the "isFinger" preference is on and the screen
		// was opened by the locker. It needs sensor hardware, a secure keyguard, at least one
		// enrolled finger and the USE_FINGERPRINT permission. If any of these is missing, a toast
		// is shown and the pattern remains the only way in.
		if (mSharedPreference.getBoolean("isFinger", false) && isFromLock) {
			keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

			if (fingerprintManager.isHardwareDetected()) {
				if ((!keyguardManager.isKeyguardSecure()) || (!fingerprintManager.hasEnrolledFingerprints())) {
					Toast.makeText(this, "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();
				} else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
				} else {
					// A new key is generated first, then a cipher bound to that key. Only when
					// cipherInit succeeds does the handler start listening. A match unlocks
					// through exitFromFinger, while failed scans are ignored.
					generateKey();
					if (cipherInit()) {
						cryptoObject = new FingerprintManager.CryptoObject(cipher);
						helper = new FingerprintHandler(this);
						helper.startAuth(fingerprintManager, cryptoObject, new FingerprintHandler.onFingerScanListener() {
							@Override
							public void onAuthSucceed() {
								exitFromFinger();
							}

							@Override
							public void onAuthFailed() {
							}
						});
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_LONG).show();
			}
		}

		// The fake cover is a crash-style dialog laid over the lock screen. Its message names
		// Wi-Fi, Bluetooth or the locked app's label, and falls back to "App" when the package
		// cannot be found.
		if ((this.mSharedPreference.getBoolean("isFakeCover", false)) && (this.isFromLock)) {
			ViewStub vs = (ViewStub) findViewById(R.id.stub1);
			final View fakeCover = vs.inflate();

			String appName = "App";
			if (this.wifiLock)
				appName = "Wifi";
			else if (this.btLock) {
				appName = "Bluetooth";
			} else {
				try {
					appName = "" + getPackageManager().getApplicationInfo(this.packName, 0).loadLabel(getPackageManager());
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				}
			}

			((TextView) fakeCover.findViewById(R.id.textView1))
					.setText("Unfortunately, " + appName + " has stopped");
			final Button btn1 = (Button) fakeCover.findViewById(R.id.button1);

			// Posted so the button has been measured first. The swipe threshold is 45% of the
			// button's width; for example, a 400 px wide button needs a 180 px swipe.
			btn1.post(new Runnable() {
				@Override
				public void run() {
					minSwipeWidth = (btn1.getWidth() * 45 / 100);
				}
			});

			btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The first tap only shows a hint and clears "isFirstFake"; every later tap
					// behaves like back.
					if (mSharedPreference.getBoolean("isFirstFake", true)) {
						Toast.makeText(getApplicationContext(),
								"Swipe from left to right on button.",
								Toast.LENGTH_SHORT).show();
						mEditor.putBoolean("isFirstFake", false);
						mEditor.commit();
					} else
						onBackPressed();
				}
			});

			// A long enough left-to-right swipe hides the fake cover; short taps fall through to the click
			btn1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Returning false lets the button's own handling run, so a tap still reaches
					// onClick. On ACTION_UP, a move of at least minSwipeWidth hides the cover, a
					// move under 50 px is treated as a tap, and anything in between is consumed so
					// that neither happens. If the width was never measured (below 50), 200 px is
					// used, so a 120 px move is swallowed.
					boolean value = true;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						firstX = ((int) event.getX());
						if (minSwipeWidth < 50)
							minSwipeWidth = 200;
						value = false;
						break;
					case MotionEvent.ACTION_UP:
						lastX = ((int) event.getX());
						if (lastX - firstX >= minSwipeWidth) {
							fakeCover.setVisibility(View.GONE);
						}
						else if (lastX - firstX < 50) {
							value = false;
						}
						break;
					default:
						value = false;
					}
					return value;
				}
			});
		}

		// Opens the background picker; onActivityResult reloads the image when the picker returns
		// RESULT_OK.
		findViewById(R.id.rlThemeIcon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent itTheme = new Intent(getApplicationContext(),
								BackGroundsActivity.class);
						itTheme.putExtra("fromLock", true);
						startActivityForResult(itTheme, REQ_THEME_CHANGED);
					}
				});
	}

	/**
	 * Swipe threshold and touch x positions in pixels, shared between the fake cover's posted
	 * runnable and its touch listener.
	 */
	private int minSwipeWidth;
	protected int lastX, firstX;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The signature is built from the file's last-modified time, which changes when a new
		// background is saved, so Glide does not serve the old cached image. If the file is
		// missing, the bundled lock_bg drawable is shown.
		if ((requestCode == REQ_THEME_CHANGED) && (resultCode == RESULT_OK)) {
			String bgpath = getFilesDir() + "/lock_bg.jpg";

			File file = new File(bgpath);

			Glide.with(getApplicationContext())
					.load(file)
					.centerCrop().dontAnimate()
					.placeholder(new ColorDrawable(Color.DKGRAY))
					.signature(new StringSignature("" + file.lastModified()))
					.error(R.drawable.lock_bg)
					.into((ImageView) findViewById(R.id.imageView1));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The layout is rebuilt in place instead of the activity being recreated. initContentView
	 * carries over the drawn pattern, the info text and the button state.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initContentView();
	}

	/**
	 * On the compare screen, back cancels any running match, sends a locker-opened screen to the
	 * home screen first, and then finishes with RESULT_CANCELED. Other keys and other modes get
	 * the default handling, and its return value is passed through.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value = true;

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (ACTION_COMPARE_PATTERN.equals(getIntent().getAction()))) {
			if (mLoadingView != null) {
				mLoadingView.cancel(true);
			}
			if (isFromLock) {
				onBackPressed();
			}

			finishWithNegativeResult(RESULT_CANCELED);
		} else
			value = super.onKeyDown(keyCode, event);

		return value;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean value = true;
		// Applies only before Honeycomb. A touch-down outside the window bounds, widened by the
		// window touch slop, cancels the screen. For example, with a slop of 16 and a 300 px wide
		// window, x = 320 is outside and x = 310 is not.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (event.getAction() == MotionEvent.ACTION_DOWN)
				&& (getWindow().peekDecorView() != null)) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
			View decorView = getWindow().getDecorView();
			boolean isOutsideExpanded = (x < -slop) || (y < -slop) || (x > decorView.getWidth() + slop)
					|| (y > decorView.getHeight() + slop);

			if (isOutsideExpanded) {
				finishWithNegativeResult(RESULT_CANCELED);
			} else
				value = super.onTouchEvent(event);
		} else
			value = super.onTouchEvent(event);

		return value;
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending match task, releases the camera held for the intruder photo and
		// destroys the ad view. Camera errors are ignored so that teardown still completes.
		if (mLoadingView != null)
			mLoadingView.cancel(true);
		try {
			if (this.camera != null) {
				this.camera.stopPreview();
				this.camera.release();
				this.camera = null;
			}
			System.gc();
		}
		catch (Exception e) {
		}
		if (mAdView != null){
		mAdView.destroy();}
		super.onDestroy();
	}

	/**
	 * Each setting comes from this activity's manifest meta-data when present, with numbers passed
	 * through the matching AlpSettings validate method. Otherwise the setting is read from
	 * AlpSettings.
	 */
	private void loadSettings() {
		Bundle metaData = null;
		try {
			ActivityInfo activityInfo = getPackageManager()
					.getActivityInfo(getComponentName(),
							PackageManager.GET_META_DATA);

			metaData = activityInfo.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if ((metaData != null) && (metaData.containsKey("minWiredDots")))
		{
			mMinWiredDots = AlpSettings.Display
					.validateMinWiredDots(
							this,
							metaData.getInt("minWiredDots"));
		}
		else {
			mMinWiredDots = AlpSettings.Display
					.getMinWiredDots(this);
		}

		if ((metaData != null) && (metaData.containsKey("maxRetries")))
		{
			mMaxRetries = AlpSettings.Display
					.validateMaxRetries(this,
							metaData.getInt("maxRetries"));
		}
		else {
			mMaxRetries = AlpSettings.Display.getMaxRetries(this);
		}

		if ((metaData != null) && (metaData.containsKey("autoSavePattern"))) {
			mAutoSave = metaData.getBoolean("autoSavePattern");
		} else {
			mAutoSave = AlpSettings.Security.isAutoSavePattern(this);
		}

		if ((metaData != null) && (metaData.containsKey("captchaWiredDots")))
		{
			mCaptchaWiredDots = AlpSettings.Display
					.validateCaptchaWiredDots(
							this,
							metaData.getInt("captchaWiredDots"));
		}
		else {
			mCaptchaWiredDots = AlpSettings.Display
					.getCaptchaWiredDots(this);
		}

		if ((metaData != null) && (metaData.containsKey("stealthMode"))) {
			mStealthMode = metaData.getBoolean("stealthMode");
		} else {
			mStealthMode = AlpSettings.Display.isStealthMode(this);
		}

		// The encrypter is given as a class name, loaded through this activity's class loader and
		// created with its no-argument constructor. Any failure, including a class of the wrong
		// type, becomes InvalidEncrypterException. A null name leaves mEncrypter null, which
		// selects the SHA-1 path.
		char[] encrypterClass = null;

		if ((metaData != null) && (metaData.containsKey("encrypterClass"))) {
			encrypterClass = metaData.getString("encrypterClass").toCharArray();
		} else {
			encrypterClass = AlpSettings.Security
					.getEncrypterClass(this);
		}

		if (encrypterClass != null)
			try {
				Class<?> clazz = Class.forName(new String(encrypterClass), false, getClassLoader());
				mEncrypter = ((Encrypter) clazz.newInstance());
			} catch (Throwable t) {
				throw new InvalidEncrypterException();
				
			}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initContentView() {
		CharSequence infoText = null;
		Boolean btnOkEnabled = null;
		LockPatternView.DisplayMode lastDisplayMode = null;
		List<LockPatternView.Cell> lastPattern = null;

		if (mTextInfo != null) {
			infoText = mTextInfo.getText();
		}
		if (mBtnConfirm != null) {
			btnOkEnabled = Boolean
					.valueOf(mBtnConfirm.isEnabled());
		}
		if (mLockPatternView != null) {
			lastDisplayMode = mLockPatternView
					.getDisplayMode();
		}
		if (mLockPatternView != null) {
			lastPattern = mLockPatternView.getPattern();
		}

		// On Lollipop and later, the window draws its own system bar background so that the status
		// bar can be set to black.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.BLACK);
		}

		setContentView(R.layout.alp_42447968_lock_pattern_activity);

		// packName names the locked app. When it is present, the app's icon and label load in the
		// background; when it is absent, the app info row is hidden.
		this.packName = this.getIntent().getStringExtra("packName");
		if (packName != null) {
			new loadAppIcon(packName).execute();
		} else {
			findViewById(R.id.llAppInfo).setVisibility(View.GONE);
		}

		UI.adjustDialogSizeForLargeScreens(getWindow());

		String bgpath = getFilesDir() + "/lock_bg.jpg";

		File file = new File(bgpath);

		Glide.with(getApplicationContext())
				.load(file)
				.centerCrop()
				.dontAnimate()
				.error(R.drawable.lock_bg)
				.signature(new StringSignature(file.lastModified() + ""))
				.placeholder(new ColorDrawable(Color.DKGRAY))
				.into((ImageView) findViewById(R.id.imageView1));

		mTextInfo = ((TextView) findViewById(R.id.alp_42447968_textview_info));
		mLockPatternView = ((LockPatternView) findViewById(R.id.alp_42447968_view_lock_pattern));
		mFooter = findViewById(R.id.alp_42447968_viewgroup_footer);
		mBtnCancel = (Button) findViewById(R.id.alp_42447968_button_cancel);
		mBtnConfirm = ((Button) findViewById(R.id.alp_42447968_button_confirm));
		mViewGroupProgressBar = findViewById(R.id.alp_42447968_view_group_progress_bar);
		mViewGroupProgressBar.setOnClickListener(mViewGroupProgressBarOnClickListener);

		// On large and extra-large screens, the pattern view is pinned to a fixed square size from
		// dimens instead of its layout size.
		switch (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			int lockPatternSize = getResources()
					.getDimensionPixelSize(
							R.dimen.alp_42447968_lockpatternview_size);

			ViewGroup.LayoutParams lp = mLockPatternView
					.getLayoutParams();
			lp.width = lockPatternSize;
			lp.height = lockPatternSize;
			mLockPatternView.setLayoutParams(lp);
		}

		// Follows the system haptic setting; if the setting cannot be read, vibration stays off.
		boolean hapticFeedbackEnabled = false;
		try {
			hapticFeedbackEnabled = Settings.System.getInt(
					getContentResolver(),
					Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;

		} catch (Throwable t) {
			t.printStackTrace();
		}
		mLockPatternView.setTactileFeedbackEnabled(hapticFeedbackEnabled);

		// Stealth mode from settings applies to creating and comparing, but never to captcha
		// verification.
		mLockPatternView.setInStealthMode((mStealthMode)
				&& (!ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())));

		mLockPatternView.setOnPatternListener(mLockPatternViewListener);

		// A restored pattern is redrawn, except in captcha mode, where the sample is replayed
		// further below instead.
		if ((lastPattern != null) && (lastDisplayMode != null))
		{
			if (!ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
				mLockPatternView.setPattern(lastDisplayMode,
						lastPattern);
			}
		}

		// Create mode shows the footer with both buttons. The confirm label follows mBtnOkCmd, so
		// after a rotation between the two draws it still reads Confirm, and its saved enabled
		// state is restored.
		if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
			mBtnCancel.setOnClickListener(mBtnCancelOnClickListener);
			mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);
			mBtnCancel.setVisibility(View.VISIBLE);
			mFooter.setVisibility(View.VISIBLE);

			if (infoText != null) {
				mTextInfo.setText(infoText);
			} else {
				mTextInfo
						.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
			}

			if (mBtnOkCmd == null) {
				mBtnOkCmd = ButtonOkCommand.CONTINUE;
			}

			switch (mBtnOkCmd) {
			case CONTINUE:
				mBtnConfirm
						.setText(R.string.alp_42447968_cmd_continue);
				break;
			case DONE:
				mBtnConfirm
						.setText(R.string.alp_42447968_cmd_confirm);
			}

			if (btnOkEnabled != null) {
				mBtnConfirm.setEnabled(btnOkEnabled.booleanValue());
			}
		}
		else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
			// fromReset asks for the old pattern instead of showing the unlock prompt. The confirm
			// button becomes a forgot-pattern button only when a PendingIntent for that case was
			// supplied.
			if (TextUtils.isEmpty(infoText)) {
				if (!fromReset){
					mTextInfo
							.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);}
				else {
					mTextInfo
							.setText(R.string.alp_42447968_msg_draw_an_old_pattern);
				}
			} else {
				mTextInfo.setText(infoText);
			}

			if (getIntent().hasExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN)) {
				mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);
				mBtnConfirm
						.setText(R.string.alp_42447968_cmd_forgot_pattern);
				mBtnConfirm.setEnabled(true);

				mFooter.setVisibility(View.VISIBLE);
			}
		} else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
			mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);

			// The sample is kept in the intent so that rotation and onPatternCleared reuse the
			// same cells instead of generating new ones.
			ArrayList<LockPatternView.Cell> pattern = null;

			if (getIntent().hasExtra(EXTRA_PATTERN)) {
				pattern = getIntent()
						.getParcelableArrayListExtra(
								EXTRA_PATTERN);
			} else {
				pattern = LockPatternUtils
						.genCaptchaPattern(mCaptchaWiredDots);
				getIntent().putParcelableArrayListExtra(EXTRA_PATTERN,
						pattern);
			}

			mLockPatternView.setPattern(LockPatternView.DisplayMode.Animate, pattern);
		}
	}

	private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {
		@Override
		public void onPatternStart() {
			// Starting a new draw cancels any pending clear from a previous wrong attempt and
			// resets the display to Correct. During the first draw in create mode, the recorded
			// encoding is dropped so that an abandoned first draw cannot be confirmed. During the
			// confirmation draw, the encoding is kept for the comparison.
			mLockPatternView.removeCallbacks(mLockPatternViewReloader);
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);

			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				mTextInfo
						.setText(R.string.alp_42447968_msg_release_finger_when_done);
				mBtnConfirm.setEnabled(false);

				if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
					getIntent().removeExtra(EXTRA_PATTERN);
				}
			} else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction()))
			{
				if (!fromReset) {
					mTextInfo
							.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
				} else {
					mTextInfo
							.setText(R.string.alp_42447968_msg_draw_an_old_pattern);
				}
			} else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
				mTextInfo
						.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
			}
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				doCheckAndCreatePattern(pattern);
			} else {
				if (ACTION_COMPARE_PATTERN.equals(getIntent()
						.getAction())) {
					doComparePattern(pattern);
				} else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
					// While the sample is still animating, a detected pattern is ignored.
					// onPatternStart switches the mode to Correct once the user begins drawing, so
					// real attempts do get compared.
					if (!LockPatternView.DisplayMode.Animate
							.equals(mLockPatternView.getDisplayMode())) {
						doComparePattern(pattern);
					}
				}
			}
		}

		@Override
		public void onPatternCleared() {
			// Puts the screen back to the prompt for the current step. In create mode confirm is
			// disabled, and on the first step the recorded pattern is dropped. In captcha mode the
			// stored sample is replayed.
			mLockPatternView.removeCallbacks(mLockPatternViewReloader);

			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
				mBtnConfirm.setEnabled(false);

				if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
					getIntent().removeExtra(EXTRA_PATTERN);
					mTextInfo
							.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
				} else {
					mTextInfo
							.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
				}
			} else {
				if (ACTION_COMPARE_PATTERN.equals(getIntent()
						.getAction())) {
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
					if (!fromReset) {
						mTextInfo
								.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
					} else {
						mTextInfo
								.setText(R.string.alp_42447968_msg_draw_an_old_pattern);
					}
				} else {
					if (ACTION_VERIFY_CAPTCHA.equals(getIntent()
							.getAction())) {
						mTextInfo
								.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);

						List<LockPatternView.Cell> pattern = getIntent()
								.getParcelableArrayListExtra(
										EXTRA_PATTERN);
						mLockPatternView.setPattern(
								LockPatternView.DisplayMode.Animate, pattern);
					}
				}
			}
		}
	};

	private final View.OnClickListener mBtnCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishWithNegativeResult(RESULT_CANCELED);
		}
	};

	private final View.OnClickListener mBtnConfirmOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// In create mode, CONTINUE moves on to the confirmation draw, and DONE returns the
			// encoding held in the intent extras, saving it first when mAutoSave is set. In
			// compare mode the button means forgot pattern: the supplied PendingIntent is sent if
			// present, errors are only logged, and the screen ends with RESULT_FORGOT_PATTERN.
			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
					mBtnOkCmd = ButtonOkCommand.DONE;
					mLockPatternView.clearPattern();
					mTextInfo
							.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
					mBtnConfirm
							.setText(R.string.alp_42447968_cmd_confirm);
					mBtnConfirm.setEnabled(false);
				} else {
					char[] pattern = getIntent().getCharArrayExtra(
							EXTRA_PATTERN);

					if (mAutoSave) {
						AlpSettings.Security
								.setPattern(
										LockPatternActivity.this,
										pattern);
					}

					finishWithResultOk(pattern);
				}
			} else {
				if (ACTION_COMPARE_PATTERN
						.equals(getIntent().getAction())) {
					PendingIntent pi = null;
					try {
						pi = (PendingIntent) getIntent()
								.getParcelableExtra(
										EXTRA_PENDING_INTENT_FORGOT_PATTERN);

						if (pi != null) {
							pi.send();
						}
					} catch (Throwable t) {
						Log.e(LockPatternActivity.CLASSNAME,
								"Error sending pending intent: " + pi, t);
					}

					finishWithNegativeResult(RESULT_FORGOT_PATTERN);
				}
			}
		}
	};

	/**
	 * Posted with the reload delay after a wrong draw. It clears the view and then calls
	 * onPatternCleared directly, so the prompt is reset and any captcha is replayed.
	 */
	private final Runnable mLockPatternViewReloader = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternViewListener.onPatternCleared();
		}
	};

	/**
	 * Setting any click listener makes the progress overlay clickable, so it consumes touches that
	 * reach it instead of passing them to the views beneath.
	 */
	private final View.OnClickListener mViewGroupProgressBarOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}

	};

	/**
	 * Handles three cases. With fewer cells than mMinWiredDots, for example 3 when the minimum is
	 * 4, it shows Wrong and the plural hint, then clears after the delay. An encoding already in
	 * EXTRA_PATTERN means this is the confirmation draw, which is matched, and confirm is enabled
	 * only on success. Otherwise this is the first draw, which is encoded, stored under
	 * EXTRA_PATTERN, and Continue is enabled.
	 */
	private void doCheckAndCreatePattern(final List<LockPatternView.Cell> pattern) {
		if (pattern.size() < mMinWiredDots) {
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			mTextInfo.setText(
					getResources().getQuantityString(
							R.plurals.alp_42447968_pmsg_connect_x_dots,
							mMinWiredDots, new Object[] { Integer.valueOf(mMinWiredDots) })
					);

			mLockPatternView.postDelayed(mLockPatternViewReloader,
					DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
		}
		else if (getIntent().hasExtra(EXTRA_PATTERN)) {
			mLoadingView = new LoadingView<Void, Void, Object>(this,
					mViewGroupProgressBar) {
				@Override
				protected Object doInBackground(Void... data) {
					boolean isMatched = false;
					// With an encrypter, the stored value is decoded back into cells and compared
					// as lists. Without one, the new draw is hashed and compared character by
					// character with the stored hash.
					if (mEncrypter != null) {
						isMatched = pattern
								.equals(mEncrypter
										.decrypt(
												LockPatternActivity.this,
												getIntent()
														.getCharArrayExtra(
																EXTRA_PATTERN)));
					}
					else {
						isMatched = Arrays
								.equals(getIntent()
										.getCharArrayExtra(
												EXTRA_PATTERN),
										LockPatternUtils
												.patternToSha1(
														pattern)
												.toCharArray());
					}

					return Boolean.valueOf(isMatched);
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (((Boolean) result).booleanValue()) {
						mTextInfo
								.setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
						mBtnConfirm.setEnabled(true);
					} else {
						mTextInfo
								.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
						mBtnConfirm.setEnabled(false);

						mLockPatternView
								.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						mLockPatternView
								.postDelayed(
										mLockPatternViewReloader,
										DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
					}
				}
			};
			mLoadingView.execute();
		}
		else {
			mLoadingView = new LoadingView<Void, Void, Object>(this,
					mViewGroupProgressBar) {
				@Override
				protected Object doInBackground(Void... data) {
					Object result;
					if (mEncrypter != null) {
						result = mEncrypter.encrypt(
								LockPatternActivity.this,
								pattern);
					} else {
						result = LockPatternUtils
								.patternToSha1(pattern).toCharArray();
					}

					return result;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);

					// This intent extra is the working copy of the first draw; the confirmation
					// step and the confirm button read it back.
					getIntent().putExtra(EXTRA_PATTERN,
							(char[]) result);
					mTextInfo
							.setText(R.string.alp_42447968_msg_pattern_recorded);
					mBtnConfirm.setEnabled(true);
				}
			};
			mLoadingView.execute();
		}
	}

	/**
	 * Matches a finished draw in a LoadingView task. Compare mode checks against the pattern
	 * passed in the intent, then against the one saved in AlpSettings, and fails if neither
	 * exists. Captcha mode checks against the stored sample cells. A null pattern does nothing.
	 */
	private void doComparePattern(final List<LockPatternView.Cell> pattern) {
		if (pattern != null) {
			mLoadingView = new LoadingView<Void, Void, Object>(this,
					mViewGroupProgressBar) {
				@Override
				protected Object doInBackground(Void... data) {
					Boolean result;
					if (ACTION_COMPARE_PATTERN.equals(getIntent()
							.getAction())) {
						char[] currentPattern = getIntent()
								.getCharArrayExtra(EXTRA_PATTERN);

						if (currentPattern == null) {
							currentPattern = AlpSettings.Security
									.getPattern(LockPatternActivity.this);
						}

						if (currentPattern != null) {
							if (mEncrypter != null) {
								result = Boolean
										.valueOf(pattern
												.equals(mEncrypter
														.decrypt(
																LockPatternActivity.this,
																currentPattern)));
							}
							else {
								result = Boolean
										.valueOf(Arrays
												.equals(currentPattern,
														LockPatternUtils
																.patternToSha1(
																		pattern)
																.toCharArray()));
							}
						}
						else {
							result = Boolean.valueOf(false);
						}
					}
					else {
						if (ACTION_VERIFY_CAPTCHA.equals(getIntent()
								.getAction())) {
							result = Boolean
									.valueOf(pattern
											.equals(getIntent()
													.getParcelableArrayListExtra(
															EXTRA_PATTERN)));
						}
						else {
							result = Boolean.valueOf(false);
						}
					}

					return result;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (((Boolean) result).booleanValue()) {
						// On success, a Wi-Fi or Bluetooth lock clears its "disabled" flag and
						// turns that radio back on. If this throws, only a toast is shown and the
						// unlock still completes.
						try {
							if (wifiLock) {
								mEditor.putBoolean("wifiDisabled", false);
								mEditor.commit();
								WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
								wifiManager.setWifiEnabled(true);

							} else if (btLock) {

								mEditor.putBoolean("btDisabled", false);
								mEditor.commit();
								BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
								mBluetoothAdapter.enable();

							}
						} catch (Exception e1) {
							Toast.makeText(
									getApplicationContext(),
									"not able to start "
											+ (wifiLock ? "WiFi"
													: "Bluetooth"),
									Toast.LENGTH_SHORT).show();
						}

						finishWithResultOk(null);
					}
					else {
						// Each failure is written into the result intent at once, so a later
						// cancel still reports it. Reaching mMaxRetries, for example the fifth
						// miss with a limit of 5, ends with RESULT_FAILED, going to the home
						// screen first when the locker opened the screen. Earlier misses can
						// trigger the intruder photo, show Wrong and clear after the delay; the
						// miss that reaches the limit skips captureSelfie.
						mRetryCount += 1;
						mIntentResult.putExtra(EXTRA_RETRY_COUNT,
								mRetryCount);

						if (mRetryCount >= mMaxRetries) {
							Toast.makeText(
									getApplicationContext(),
									"Maximum Try Over",
									Toast.LENGTH_LONG).show();
							onBackPressed();

							finishWithNegativeResult(RESULT_FAILED);
						}
						else {
							captureSelfie();
							mLockPatternView
									.setDisplayMode(LockPatternView.DisplayMode.Wrong);
							mTextInfo
									.setText(R.string.alp_42447968_msg_try_again);
							mLockPatternView
									.postDelayed(
											mLockPatternViewReloader,
											DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
						}
					}
				}
			};
			mLoadingView.execute();
		}
	}

	/**
	 * Delivers success in three ways and in this order: the activity result, the optional
	 * ResultReceiver and the optional OK PendingIntent; then the activity finishes. Create mode
	 * returns the pattern. Other modes return the attempt count including this success, so two
	 * misses followed by a match gives 3. In those modes the locked app is released, either by
	 * removing it from WindowChangeDetectingService.locked_list when fromAccess is set, or by
	 * broadcasting "<package>.removeapp" with its name.
	 */
	private void finishWithResultOk(char[] pattern) {
		if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
			mIntentResult.putExtra(EXTRA_PATTERN, pattern);
		} else {
			mIntentResult.putExtra(EXTRA_RETRY_COUNT, mRetryCount + 1);

			if (packName != null) {
				if (fromAccess)
					WindowChangeDetectingService.locked_list
							.remove(packName);
				else {
					Intent itRemoveApp = new Intent(getPackageName()
							+ ".removeapp");
					itRemoveApp.putExtra("packName", packName);
					sendBroadcast(itRemoveApp);
				}
			}
		}

		setResult(RESULT_OK, mIntentResult);

		ResultReceiver receiver = (ResultReceiver) getIntent()
				.getParcelableExtra(EXTRA_RESULT_RECEIVER);

		if (receiver != null) {
			Bundle bundle = new Bundle();
			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				bundle.putCharArray(EXTRA_PATTERN, pattern);
			}
			else {
				bundle.putInt(EXTRA_RETRY_COUNT, mRetryCount + 1);
			}

			receiver.send(RESULT_OK, bundle);
		}

		PendingIntent pi = (PendingIntent) getIntent()
				.getParcelableExtra(EXTRA_PENDING_INTENT_OK);

		if (pi != null) {
			try {
				pi.send(LockPatternActivity.this, RESULT_OK,
						mIntentResult);
			} catch (Throwable t) {
				Log.e(LockPatternActivity.CLASSNAME,
						"Error sending PendingIntent: " + pi, t);
			}
		}

		finish();
	}

	/**
	 * Uses the same three delivery channels as finishWithResultOk, but for a failure code. Only
	 * compare mode attaches the retry count, which here is the number of misses with no extra
	 * attempt added; in other modes the ResultReceiver gets a null bundle.
	 */
	private void finishWithNegativeResult(int resultCode) {
		if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
			mIntentResult.putExtra(EXTRA_RETRY_COUNT, mRetryCount);
		}

		setResult(resultCode, mIntentResult);

		ResultReceiver receiver = (ResultReceiver) getIntent()
				.getParcelableExtra(EXTRA_RESULT_RECEIVER);

		if (receiver != null) {
			Bundle resultBundle = null;
			if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
				resultBundle = new Bundle();
				resultBundle.putInt(EXTRA_RETRY_COUNT, mRetryCount);
			}

			receiver.send(resultCode, resultBundle);
		}

		PendingIntent pi = (PendingIntent) getIntent()
				.getParcelableExtra(EXTRA_PENDING_INTENT_CANCELLED);

		if (pi != null) {
			try {
				pi.send(LockPatternActivity.this, resultCode,
						mIntentResult);
			} catch (Throwable t) {
				Log.e(LockPatternActivity.CLASSNAME,
						"Error sending PendingIntent: " + pi, t);
			}
		}

		finish();
	}

	private static enum ButtonOkCommand {
		CONTINUE, FORGOT_PATTERN, DONE;
	}

	/**
	 * When the locker opened the screen, the home screen is started before the default back
	 * handling finishes this activity, so backing out does not return to the locked app.
	 */
	@Override
	public void onBackPressed() {
		if (isFromLock) {
			Intent it_Home = new Intent(Intent.ACTION_MAIN);
			it_Home.addCategory(Intent.CATEGORY_HOME);
			it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it_Home);
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Fingerprint listening stops while the screen is hidden, and onResume starts it again;
		// the fade-out transition for leaving is set here.
		if ((helper != null) && (helper.mListener != null)) {
			helper.stopListening();
		}
		if (mAdView != null) {
			mAdView.pause();
		}
		overridePendingTransition(0, R.anim.lock_fade_out);

		super.onPause();
	}

	/**
	 * Success path for a fingerprint match. It restores a locked radio the same way the pattern
	 * path does, then posts the reveal animation so that rlMain has its laid-out size. If the
	 * animation cannot start, it releases the locked app and finishes at once; Wi-Fi and Bluetooth
	 * locks have no app to release. Unlike finishWithResultOk, this path sets no result beyond the
	 * initial RESULT_CANCELED and sends no broadcast.
	 */
	private void exitFromFinger() {
		try {
			if (wifiLock) {
				mEditor.putBoolean("wifiDisabled", false);
				mEditor.commit();
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(true);

			} else if (btLock) {

				mEditor.putBoolean("btDisabled", false);
				mEditor.commit();
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				mBluetoothAdapter.enable();

			}
		} catch (Exception e1) {
			Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"),
					Toast.LENGTH_SHORT).show();
		}
		rlMain.post(new Runnable() {

			@Override
			public void run() {
				try {
					circularRevealActivity(
							rlMain);
				} catch (Exception e) {
					if (wifiLock || btLock) {

					} else {
					if (fromAccess)
						WindowChangeDetectingService.locked_list.remove(packName);
					else if (MyAppLockService.class != null
							&& MyAppLockService.pack != null
							&& MyAppLockService.locked_list != null)
						MyAppLockService.locked_list.remove(packName);
					}

					finish();
					overridePendingTransition(0,
							R.anim.lock_fade_out);
				}
			}
		});
	}

	/**
	 * Creates an AES key under KEY_NAME in AndroidKeyStore for CBC with PKCS7 padding, usable only
	 * after the user authenticates, which is what lets a fingerprint scan unlock the cipher. Each
	 * call generates a key for that alias again. Missing AES support, store loading errors and
	 * parameter errors are rethrown as RuntimeException.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected void generateKey() {
		try {
			this.keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			this.keyGenerator =
			KeyGenerator.getInstance("AES",
					"AndroidKeyStore");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new RuntimeException(
					"Failed to get KeyGenerator instance", e);
		}

		try {
			this.keyStore.load(null);
			this.keyGenerator
			.init(
					new KeyGenParameterSpec.Builder(
							KEY_NAME,
							KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
							.
							setBlockModes(
									KeyProperties.BLOCK_MODE_CBC)
							.setUserAuthenticationRequired(true)
							.
							setEncryptionPaddings(
									KeyProperties.ENCRYPTION_PADDING_PKCS7)

							.build());

			this.keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
				| CertificateException | IOException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Builds an AES/CBC/PKCS7Padding cipher and initialises it for encryption with the key from
	 * generateKey. If the key is missing or cannot be used, it shows a toast and returns false;
	 * the CryptoObject is created only when it returns true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean cipherInit() {
		try {
			this.cipher = Cipher
					.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
							+ KeyProperties.BLOCK_MODE_CBC + "/"
							+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		}

		try {
			this.keyStore.load(null);
			SecretKey secretKey = (SecretKey) this.keyStore
					.getKey(KEY_NAME, null);
			this.cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			return true;
		} catch (Exception e) {
			Toast.makeText(
					getApplicationContext(),
					"Failed to init Cipher",
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * Shrinks rlMain as a circle centred on the middle of its bottom edge, from a radius equal to
	 * its larger side down to 0 over 500 ms. For example, a 1080 x 1920 layout uses the centre
	 * (540, 1920) and a radius of 1920. When the animation ends or is cancelled, the layout is
	 * hidden, the locked app is released and the activity finishes with no transition.
	 */
	private void circularRevealActivity(View rootLayout) throws Exception {
		int cx = rootLayout.getWidth() / 2;
		int cy = rootLayout.getHeight();
		float finalRadius = Math.max(
				rootLayout.getWidth(),
				rootLayout.getHeight());

		android.animation.Animator circularReveal = ViewAnimationUtils
				.createCircularReveal(rootLayout, cx, cy,
						finalRadius, 0);
		circularReveal.setInterpolator(new OvershootInterpolator());

		circularReveal.setDuration(500);

		rootLayout.setVisibility(View.VISIBLE);

		circularReveal.start();
		circularReveal.addListener(new android.animation.Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(android.animation.Animator animation) {
			}

			@Override
			public void onAnimationRepeat(android.animation.Animator animation) {
			}

			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				rlMain.setVisibility(View.GONE);
				if (wifiLock || btLock) {

				} else {
				if (fromAccess)
					WindowChangeDetectingService.locked_list.remove(packName);
				else if (MyAppLockService.class != null
						&& MyAppLockService.pack != null
						&& MyAppLockService.locked_list != null)
					MyAppLockService.locked_list.remove(packName);
				}

				finish();
				overridePendingTransition(0, 0);
			}

			@Override
			public void onAnimationCancel(android.animation.Animator animation) {
				rlMain.setVisibility(View.GONE);
				if (fromAccess)
					WindowChangeDetectingService.locked_list.remove(packName);
				else if (MyAppLockService.class != null
						&& MyAppLockService.pack != null
						&& MyAppLockService.locked_list != null) {
					if (wifiLock || btLock) {

					} else {
						MyAppLockService.locked_list.remove(packName);
					}
				}
				finish();

				overridePendingTransition(0, 0);
			}
		});
	}

	/**
	 * Whenever a handler with a listener exists, listening resumes and authentication starts
	 * again, and success again goes to exitFromFinger.
	 */
	@Override
	protected void onResume() {
		overridePendingTransition(0, 0);
		if ((helper != null) && (helper.mListener != null)) {
			helper.resumeListening();

			helper.startAuth(fingerprintManager, cryptoObject,
					new FingerprintHandler.onFingerScanListener() {
						@Override
						public void onAuthSucceed() {
							exitFromFinger();
						}

						@Override
						public void onAuthFailed() {
						}
					});
		}

		super.onResume();
	}

	/**
	 * Called on each wrong compare attempt that stays under the limit. A photo is taken only on
	 * the attempt where wrongCount equals tryCount, with "isSelfie" on and the screen opened by
	 * the locker. Because wrongCount only grows, this happens at most once per activity instance,
	 * and the view stub is inflated only once. The method attaches a preview, and one second later
	 * it autofocuses and takes the picture.
	 */
	public void captureSelfie() {
		this.wrongCount += 1;
		if ((this.wrongCount == this.tryCount)
				&& (this.mSharedPreference.getBoolean("isSelfie", true))
				&& (this.isFromLock)) {
			try {
				final ViewStub vs = (ViewStub) findViewById(R.id.viewStub1);
				View v = vs.inflate();

				FrameLayout flMain = (FrameLayout) findViewById(R.id.flMain);

				this.preview = new Preview(this, (SurfaceView) v.findViewById(R.id.KutCameraFragment));

				flMain.addView(this.preview);
				this.preview.setKeepScreenOn(true);

				if (this.camera == null) {
					// Camera 1 is used when at least two cameras exist; otherwise camera 0 is
					// used.
					int camId = 1;

					// Fall back to the only camera when there is no front one
					if (Camera.getNumberOfCameras() < 2) {
						camId = 0;
					}

					this.camera = Camera.open(camId);

					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(camId, info);

					// Example: a camera mounted at 270 with the configuration in portrait (value
					// 1) gives (270 - 1 + 360) % 360 = 269, plus 1, which is 270 degrees.
					this.orientaion = ((info.orientation
					- getResources().getConfiguration().orientation + 360) % 360);
					this.orientaion += 1;

					this.camera.startPreview();
					final int camId2 = camId;
					// On a camera error, the camera is released and the same camera id is opened
					// again.
					this.camera.setErrorCallback(new Camera.ErrorCallback() {
						public void onError(int error, Camera mcamera) {
							LockPatternActivity.this.camera.release();

							LockPatternActivity.this.camera = Camera.open(camId2);
						}
					});
				}

				if (this.camera != null) {
					this.preview.setCamera(this.camera);
				}

			} catch (Exception e) {
			}
			// The delay gives the preview time to start. When isSound is false, the system stream
			// is muted before the shutter; each failure path unmutes it again, and the picture
			// callback unmutes it after saving.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						if (!LockPatternActivity.this.isSound) {
							AudioManager audioManager = (AudioManager) LockPatternActivity.this
									.getSystemService(Context.AUDIO_SERVICE);

							audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
						}
					}
					catch (Exception exception) {
					}
					try {
						LockPatternActivity.this.takeFocusedPicture();
					} catch (Exception e) {
						if (!LockPatternActivity.this.isSound)
							((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
					}
				}
			}, 1000L);
		}
	}

	public void takeFocusedPicture() {
		this.camera.autoFocus(this.mAutoFocusCallback);
	}

	Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		// The picture is taken from the autofocus callback whether or not focusing succeeded; only
		// the shutter and JPEG callbacks are passed.
		public void onAutoFocus(boolean success, Camera camera) {
			try {
				camera.takePicture(LockPatternActivity.this.mShutterCallback, null,
						LockPatternActivity.this.jpegCallback);
			} catch (Exception e) {
				if (!LockPatternActivity.this.isSound)
					((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
			}
		}
	};

	Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		// Saves the photo in the background. The raw JPEG is written first, then decoded at a
		// reduced size near the screen size, rotated by orientaion and written again over the same
		// file at quality 90. The file's path, its timestamp and the locked app's name go into
		// DbIntruderData, and "isNew" is set. File names come from the capture time to the second.
		public void onPictureTaken(final byte[] data, final Camera camera) {

			new AsyncTask<Void, Void, Void>() {

				protected Void doInBackground(Void... params) {
					File selfieDirectory = new File(path);

					if (!selfieDirectory.exists()) {

						selfieDirectory.mkdirs();
					}

					final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss")
							.format(Calendar.getInstance().getTime());
					final String opPath = path + timestamp + ".jpg";

					try (FileOutputStream outStream = new FileOutputStream(opPath)) {
						outStream.write(data);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					BitmapFactory.Options options = new BitmapFactory.Options();
					// This first decode reads only the image's size, so the sample size can be
					// chosen before the full decode allocates the bitmap.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					options.inSampleSize = com.calculator.Cadenas.ViewImageActivity.calculateInSampleSize(options, width, height - 100);
					options.inJustDecodeBounds = false;
					options.inPurgeable = true;
					options.inInputShareable = true;
					Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);

					try {
						// If rotating fails, the unrotated image is the one saved.
						realImage = rotate(realImage, orientaion);
					} catch (Exception e) {
					}
					try {
						FileOutputStream outStream = new FileOutputStream(opPath);

						realImage.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
						outStream.close();
						outStream.flush();

						DbIntruderData db = new DbIntruderData(getApplicationContext());
						String appName = "app lock";

						if (wifiLock)
							appName = "Wifi";
						else if (btLock)
							appName = "Bluetooth";
						else {
							try {
								appName = "" + getPackageManager().getApplicationInfo(packName, 0)
										.loadLabel(getPackageManager());
							} catch (android.content.pm.PackageManager.NameNotFoundException e) {
							}
						}

						db.insertPath(opPath, timestamp, appName);

						mEditor.putBoolean("isNew", true);
						mEditor.commit();
						realImage.recycle();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				protected void onPostExecute(final Void result) {
					if (!isSound) {
						try {
							((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
						} catch (Exception e) {
						}
					}
				};
			}.execute();

		}
	};

	/**
	 * Returns a bitmap rotated by the given number of degrees. createBitmap translates the rotated
	 * bounds so the result starts at 0,0, and filtering smooths the resampled pixels.
	 */
	public static Bitmap rotate(Bitmap bmp, float degrees_to_rotate) {
		Matrix rotateMatrix = new Matrix();

		rotateMatrix.postRotate(degrees_to_rotate);
		return
		Bitmap.createBitmap(
				bmp,
				0,
				0,
				bmp.getWidth(),
				bmp.getHeight(),
				rotateMatrix,
				true
				);
	}

	/**
	 * Loads the header icon in the background. Wi-Fi and Bluetooth locks use bundled drawables;
	 * any other lock uses the package's icon, and its label is posted to the UI thread. An unknown
	 * package yields no icon and leaves the label as laid out.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private class loadAppIcon extends AsyncTask<Void, Void, Drawable> {
		String packName;

		public loadAppIcon(String packName) {
			this.packName = packName;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable d;
			if (wifiLock){d = getResources().getDrawable(R.drawable.wifi);
			}
			else if (btLock){
				d = getResources().getDrawable(R.drawable.bluetooth);}
				else {
					d = null;
				try {
					final ApplicationInfo info = getPackageManager().getApplicationInfo(packName, 0);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String appName;
							if (wifiLock)
								appName = "Wifi";
							else if (btLock)
								appName = "Bluetooth";
							else {
								appName = info.loadLabel(getPackageManager()) + "";
							}
							((TextView) findViewById(R.id.tvAppName)).setText(appName);
						}
					});
					d = info.loadIcon(getPackageManager());
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
		}
			}

			return d;
	}

	/**
	 * The icon is set as the ImageView's background, using setBackgroundDrawable below Jelly Bean,
	 * where setBackground does not exist. Wi-Fi and Bluetooth labels are set here because those
	 * locks skip the package lookup.
	 */
	protected void onPostExecute(Drawable result) {
		if (result != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				((ImageView) findViewById(R.id.ivAppIcon)).setBackgroundDrawable(result);
			}
			else {
				((ImageView) findViewById(R.id.ivAppIcon)).setBackground(result);
			}
			}
		if (wifiLock)
			((TextView) findViewById(R.id.tvAppName)).setText("Wifi");
		else if (btLock)
			((TextView) findViewById(R.id.tvAppName)).setText("Bluetooth");
		super.onPostExecute(result);
	}

}
}
