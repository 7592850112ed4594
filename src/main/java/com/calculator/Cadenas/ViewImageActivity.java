/*
 * Shows the image entries of MainActivity.list_dirs in a swipeable full-screen pager, starting at
 * the one whose file name came in the "name" extra, and lets the user rotate, share, export,
 * delete or slideshow them. The field index is the shared cursor: scroll callbacks, the Next and
 * Previous buttons and the slideshow timer all move it, and the rotate, share, delete and export
 * actions read list.get(index). listDegrees keeps one rotation angle per page, read by the adapter
 * and changed by the rotate buttons. Delete and export run as AsyncTasks that drop the entry,
 * report it to MainActivity and close the screen. Sharing copies the file to a folder outside
 * private storage and schedules ClearCacheService five minutes later.
 */
package com.calculator.Cadenas;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager.PageTransformer;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calculator.applock.ToastUtils;
import calculator.applock.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.analytics.tracking.android.EasyTracker;
import com.photoview.PhotoView;
import com.photoview.RotateTransformation;
import com.photoview.TrickyViewPager;

import customAdapters.DialogUnhideListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

/**
 * The activity is its own page-change listener and click listener, so pager scrolls and every
 * button tap registered in onCreate arrive at onPageScrolled and onClick below.
 */
public class ViewImageActivity extends Activity implements OnPageChangeListener, OnClickListener {
    /**
     * Set to the newest instance in onCreate; toggleFullView uses it as the context for loading
     * its animations.
     */
    public static ViewImageActivity act;
    ArrayList<ImageModel> list;
    /**
     * Starts from MainActivity.index and is overwritten in onCreate when an entry matches the
     * "name" extra; after that it always holds the page the other members act on.
     */
    int index = MainActivity.index;
    MyPagerAdapter adapter;
    TrickyViewPager viewPager;
    RelativeLayout rlTop, rlBottom;
    TextView tvName;
    SharedPreferences prefs;
    PowerManager manager;
    /**
     * isOpened latches the face-down action so it fires once per turn-over; isShuufle mirrors the
     * shuffle checkbox and is read by Next, Previous and each slideshow tick.
     */
    boolean isOpened, isShuufle;
    Sensor accelerometerSensor;
    SensorManager sensorManager;
    /**
     * Selects the face-down action read from the "selectedPos" preference: 0 opens the home
     * screen, 1 launches the stored package, 2 opens the stored URL.
     */
    public int newPosition;
    String URLInput;
    int windowWidth, windowHeight;
    CheckBox btnShuffle;
    FrameLayout  flShuffle, btnPause, btnSlide;
    /**
     * Destination of the most recent restore; also handed to the media scan.
     */
    File to;
    /**
     * Slideshow period in milliseconds, set once in onCreate.
     */
    int interval;
    TelephonyManager tmanager;

    @Override
    public void onStart() {
        super.onStart();
        // Reports the start to EasyTracker; onStop reports the matching stop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {

        // The listener is removed while stopped and added back in onResume; failures here are
        // ignored so onStop always reaches the rest.
        try{
            if(sensorManager!=null)
                sensorManager.unregisterListener(accelerometerListener);
        }catch(Exception e){
        }
        EasyTracker.getInstance(this).activityStop(this);
        // The check below only runs when the telephony service was obtained in onCreate, since
        // isRinging needs it.
        if (tmanager != null) {
            final Timer timer = new Timer();
            TimerTask tt = new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    try {
                        // One second after stopping, a ringing call or another package in front
                        // closes both this viewer and MainActivity.
                        if (Utils.isRinging(tmanager) || !Utils.getInActivityProcess(getApplicationContext()).equals(
                                getPackageName())) {
                            MainActivity.main.finish();
                            finish();
                        }
                        // If the screen has gone off, the calculator screen is opened before both
                        // activities close, so that is what shows on return. Both checks run, so
                        // both branches can act on one tick.
                        if (!Utils.isScreenOn(manager)) {
                            startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                            MainActivity.main.finish();
                            finish();
                        }
                    } catch (Exception e) {

                        // Any failure in the checks is only printed; the activities then stay
                        // open.
                        e.printStackTrace();
                    }

                }

            };
            // A new Timer is created on every onStop; the task cancels it, so its thread ends after
            // the one run. The task runs on the timer's own thread, not the UI thread.
            timer.schedule(tt, 1000);

        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // No enter animation, and R.anim.exit for the leaving screen, on every pause.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while viewing; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_pager);
        act = this;
        random = new Random();
        // Shared with the settings screen: "interval", "faceDown", "selectedPos", "Package_Name"
        // and "URL_Name" are read from here.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored "interval" setting is in seconds (SettingActivity). With the default of 2 the
        // slideshow period is 1000 * 2 = 2000 ms.
        interval = 1000 * (prefs.getInt("interval", 2));
        Utils.setViewNightMode(findViewById(R.id.viewNightMode));
        btnShuffle = (CheckBox) findViewById(R.id.btnShuffle);

        // Tapping flShuffle toggles this checkbox, so both paths come through this listener.
        btnShuffle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ToastUtils.show(ViewImageActivity.this, "Shuffle Images " + (isChecked ? "ON" : "OFF"));
                isShuufle = isChecked;
                // timeLapse is read only when a slideshow starts, so toggling shuffle mid-show
                // changes how pages are picked but not the tick period until the next start.
                timeLapse = isChecked ? 2000 : 0;
            }
        });
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Screen size in pixels of the default display.
        windowWidth = outMetrics.widthPixels;
        windowHeight = outMetrics.heightPixels;

        manager = (PowerManager) getSystemService(POWER_SERVICE);
        tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String name = getIntent().getStringExtra("name");

        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnPrevious).setOnClickListener(this);

        findViewById(R.id.rlExport).setOnClickListener(this);
        findViewById(R.id.rlDelete).setOnClickListener(this);

        btnSlide = (FrameLayout) findViewById(R.id.btn_slideshow);
        btnSlide.setOnClickListener(this);

        btnPause = (FrameLayout) findViewById(R.id.btn_pause);
        btnPause.setOnClickListener(this);

        list = new ArrayList<ImageModel>();

        // Only image-type entries go into list, in their original order. The name test runs on
        // every entry, so index becomes list.size() - 1 at that moment; for a matching image that
        // is its own position, e.g. the third image kept gives 2.
        for (ImageModel model : MainActivity.list_dirs) {
            if (model.type == (com.example.albumwisegallary.Utils.IMAGE_TYPE)) {
                list.add(model);
            }

            if (model.fileName.equals(name)) {
                index = (list.size() - 1);
            }

        }

        // One angle per page, all starting at 0 degrees; the loop runs to list.size() inclusive,
        // so there is one slot more than pages and index 0 to size - 1 are always present.
        listDegrees = new ArrayList<Float>();
        for (int i = 0; i <= list.size(); i++) {
            listDegrees.add(0.0f);
        }
        // Counted once here; delete and export close the activity after shrinking list, so the
        // count is not refreshed.
        totalSlides = list.size();

        viewPager = (TrickyViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        // The alpha transformer fades neighbouring pages during a swipe; true draws pages in
        // reverse order.
        viewPager.setPageTransformer(true, transformerAlpha);
        adapter = new MyPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Restores the pager's locked state when the activity is recreated from saved state.
        if (savedInstanceState != null) {
            boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
            viewPager.setLocked(isLocked);
        }
        viewPager.setCurrentItem(index);
        tvName = (TextView) findViewById(R.id.tv_imagename);
        rlTop = (RelativeLayout) findViewById(R.id.rlTop);
        rlBottom = (RelativeLayout) findViewById(R.id.rlBottom);

        // The title shows at most ten characters plus "..", e.g. "holiday_photo.jpg" becomes
        // "holiday_ph..". An index outside list lands in the catch and leaves the title empty.
        try {
            String fileName = list.get(index).fileName;
            if (fileName.length() > 10)
                fileName = fileName.substring(0, 10) + "..";
            tvName.setText(fileName);
        } catch (Exception e) {
            tvName.setText("");
        }
        try {

            // Face-down handling is opt-in through the "faceDown" preference and uses the first
            // accelerometer found; any exception, such as an empty sensor list, skips it silently.
            if (prefs.getBoolean("faceDown", false)) {
                newPosition = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }

        // Rotate left, rotate right, share and shuffle are wired last, after the views they touch
        // exist.
        findViewById(R.id.flRLeft).setOnClickListener(this);
        findViewById(R.id.flRRight).setOnClickListener(this);
        findViewById(R.id.flShare).setOnClickListener(this);
        flShuffle = (FrameLayout) findViewById(R.id.flShuffle);
        flShuffle.setOnClickListener(this);

    }

    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Index is kept here rather than in onPageSelected: position is the page at the left edge
     * during a swipe, so once the scroll settles index and the title match the shown page.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        index = position;
        try {
            String fileName = list.get(index).fileName;
            if (fileName.length() > 10)
                fileName = fileName.substring(0, 10) + "..";
            tvName.setText(fileName);

        } catch (Exception e) {
            tvName.setText("");
        }

    }

    public void onPageSelected(int position) {

    }

    /**
     * Returns the largest power-of-two decode divisor that keeps both halved sides above the
     * request. Example: 4000x3000 with a 1000x750 request gives halves 2000x1500; at 1 both
     * exceed, so it becomes 2; 2000/2 = 1000 is not above 1000, so 2 is returned. An image already
     * within bounds returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Builds one view per entry of list, tagged "iv" plus its position so the rotate buttons can
     * find the current page with findViewWithTag.
     */
    private class MyPagerAdapter extends PagerAdapter {

        public MyPagerAdapter(Context context) {

        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            // Follows list live, unlike totalSlides.
            return list.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {

            String imgPath = list.get(position).path;

            ImageView view = null;

            // The test is case-sensitive, so only paths ending in lower-case "gif" are played as
            // animations; others, ".GIF" included, open in the zoomable PhotoView.
            if (imgPath.endsWith("gif")) {
                view = new ImageView(getApplicationContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // SOURCE caching keeps the original GIF bytes on disk so the animation can be
                // decoded again without rereading the file.
                Glide.with(getApplicationContext()).load(imgPath).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(view);
                ((ViewPager) container).addView(view);
                // The tag goes on after the load call, in the same order loadImageRotated uses.
                view.setTag("iv" + position);
            } else {
                view = new PhotoView(ViewImageActivity.this);
                // Each page opens at its stored angle, so a rotated image keeps its turn when the
                // pager recreates the page.
                Glide.with(getApplicationContext()).load(imgPath)
                        .transform(new RotateTransformation(getApplicationContext(), listDegrees.get(position))).into(view);
                ((ViewPager) container).addView(view);
                view.setTag("iv" + position);

            }

            return view;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself.
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Nothing is saved for the pager; pages are rebuilt from list.
            return null;
        }

    }

    private static final String ISLOCKED_ARG = "isLocked";
    Random random;
    /**
     * Pages more than one width from centre are hidden; otherwise alpha runs from 0.3 at the edge
     * to 1 at centre. Example: position 0.5 gives scale 0.5 and alpha 0.3 + 0.7 * 0.5 = 0.65.
     */
    PageTransformer transformerAlpha = new PageTransformer() {
        private float MinAlpha = 0.3f;

        public void transformPage(View page, float position) {
            if (position < -1 || position > 1) {
                page.setAlpha(0);
            } else {
                float scale = 1 - Math.abs(position);
                float alpha =  MinAlpha + (1 - MinAlpha) * scale;
                page.setAlpha(alpha);
            }
        }
    };
    int totalSlides;
    TimerTask mTask;
    /**
     * Replaced on each slideshow start because a cancelled Timer cannot schedule again; onDestroy
     * cancels whichever one is current.
     */
    Timer mTimer = new Timer();
    /**
     * Extra milliseconds added to the slideshow period: 2000 with shuffle on, 0 with it off.
     */
    int timeLapse = 0;
    /**
     * Angles in degrees, replaced in onCreate with one zero per page.
     */
    ArrayList<Float> listDegrees = new ArrayList<Float>();

    private void loadImageRotated(final String path, final float degree, final ImageView ivTarget) {
        // Glide refuses a view whose tag is not its own request, so the page's "iv" tag is set
        // aside for the load and put back after it.
        Object tag = ivTarget.getTag();
        ivTarget.setTag(null);
        Glide.with(getApplicationContext()).load(path).transform(new RotateTransformation(getApplicationContext(), degree))
                .into(ivTarget);
        // The page's "iv" tag comes back so later rotations can still find this view.
        ivTarget.setTag(tag);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rlBack:
                onBackPressed();
                break;

            case R.id.rlDelete:
                // The dialog captures nothing; the item deleted is whatever list.get(index) is
                // when Confirm is tapped.
                final Dialog d = new Dialog(this, R.style.CustomDialogTheme);
                View v2 = getLayoutInflater().inflate(R.layout.delete_dialog, null);

                d.setContentView(v2);

                v2.findViewById(R.id.rlConfirm).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed right away while the task shows its own progress
                        // dialog.
                        new deleteSingleFilesAsync(list.get(index)).execute();

                        d.dismiss();
                    }
                });

                v2.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        d.dismiss();
                    }
                });
                d.show();

                break;

            case R.id.flRLeft:
                // Angles add up without wrapping: three left turns store -270, and the image is
                // reloaded from its path with the full angle each time.
                ImageView iv1 = (ImageView) viewPager.findViewWithTag("iv" + index);
                String imgPath1 = list.get(index).path;
                float rd1 = listDegrees.get(index) - 90f;
                listDegrees.set(index, rd1);
                loadImageRotated(imgPath1, rd1, iv1);
                break;

            case R.id.flRRight:
                ImageView iv = (ImageView) viewPager.findViewWithTag("iv" + index);
                String imgPath = list.get(index).path;
                float rd = listDegrees.get(index) + 90f;
                listDegrees.set(index, rd);
                loadImageRotated(imgPath, rd, iv);
                break;

            case R.id.flShare:
                shareItem(list.get(index).path);
                break;

            case R.id.flShuffle:
                // Only flips the checkbox; its listener updates isShuufle, timeLapse and shows the
                // toast.
                btnShuffle.setChecked(!btnShuffle.isChecked());
                break;

            case R.id.btnPrevious:
                // In shuffle mode, Previous is ignored on the first page. Otherwise it jumps to a
                // random index from 0 to totalSlides - 1.
                if (index > 0) {
                    if (!isShuufle)
                        index--;
                    else{
                        // nextInt(totalSlides) returns 0 to totalSlides - 1 and may repeat the
                        // current page.
                        index = random.nextInt(totalSlides);
                    }
                    viewPager.setCurrentItem(index);
                }
                break;

            case R.id.btn_pause:
                // Both the task and its timer are cancelled, so the slideshow must be started
                // again from btn_slideshow.
                mTask.cancel();
                mTimer.cancel();
                btnSlide.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);

                break;

            case R.id.btn_slideshow:

                // Hides the bars for the show; the last tick shows them again.
                if (rlTop.getVisibility() == View.VISIBLE)
                    toggleFullView();
                viewPager.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                // Any earlier timer is cancelled first so two shows cannot run together.
                mTimer.cancel();
                mTimer = new Timer();
                mTask = new TimerTask() {
                    public void run() {

                        // Ticks arrive on the timer's thread; the pager and visibility changes are
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Without shuffle, setCurrentItem(++index) advances to the next
                                // page; past the last one the pager stays there. The run stops on
                                // the tick after index reaches totalSlides, and that tick steps
                                // index back to the last page.
                                if (index >= totalSlides) {
                                    index--;
                                    mTask.cancel();
                                    mTimer.cancel();
                                    // Only shows the bars if they are still hidden, so a user who
                                    // reopened them mid-show is not toggled back.
                                    if (rlTop.getVisibility() != View.VISIBLE)
                                        toggleFullView();
                                    btnSlide.setVisibility(View.VISIBLE);
                                    btnPause.setVisibility(View.GONE);
                                } else {
                                    if (!isShuufle) {
                                        // Example with three images from the first: ticks take
                                        // index to 1, 2 and 3, and the fourth tick stops the show
                                        // with index 2.
                                        viewPager.setCurrentItem(++index, true);
                                    } else {
                                        try {
                                            // The shuffled pick may be any image and never ends
                                            // the run.
                                            index = random.nextInt(totalSlides);
                                            viewPager.setCurrentItem(index, true);

                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            }
                        });
                    }
                };
                // The first tick comes after interval milliseconds, and later ticks every interval
                // + timeLapse milliseconds. Example: with the defaults and shuffle on, the first
                // tick is at 2000 ms and later ticks come every 4000 ms.
                mTimer.scheduleAtFixedRate(mTask, interval, interval + timeLapse);
                btnSlide.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);

                break;

            case R.id.btnNext:
                // The guard also applies in shuffle mode, so on the last page Next does nothing
                // even with shuffle on.
                if (index < (totalSlides - 1)) {
                    if (!isShuufle)
                        index++;
                    else
                        index = random.nextInt(totalSlides);
                    viewPager.setCurrentItem(index, true);
                }
                break;

            case R.id.rlExport:
                // Without an earlier choice, exports go to a folder named after the app at the
                // root of external storage.
                if (com.example.albumwisegallary.Utils.appDirPath == null) {
                    com.example.albumwisegallary.Utils.appDirPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
                }

                ArrayList<String> options = new ArrayList<String>();

                final ArrayList<String> paths = new ArrayList<String>();

                // options holds the labels and paths the matching folders; the same position in
                // each describes one choice.
                options.add("Calculator folder (internal memory)");
                paths.add(com.example.albumwisegallary.Utils.appDirPath);

                // Entry 1, when present, is the removable card. Removing
                // "/Android/data/<package>/files" leaves the card root plus "Calculator", e.g.
                // "/storage/card/Calculator". If the package name is still in the path, the
                // replace did not match and the card is not offered.
                File[] aDirArray = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Calculator");

                if (aDirArray != null) {
                    if (aDirArray.length > 1) {
                        File dir = aDirArray[1];
                        File file = new File(dir, "");
                        String path = file.getAbsolutePath();
                        String extSdCard = path
                                .replace("/Android/data/" + getPackageName() + "/files", "");
                        if (!extSdCard.contains(getPackageName())) {
                            options.add("Calculator folder (external sdcard)");
                            paths.add(extSdCard);
                        }
                    }
                }

                final Dialog di = new Dialog(this, R.style.CustomDialogTheme);
                View view2 = getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
                TextView title = (TextView) view2.findViewById(R.id.textView1);
                title.setTypeface(Utils.tf);
                ListView lvDest = (ListView) view2.findViewById(R.id.lvDirs);

                lvDest.setAdapter(new DialogUnhideListAdapter(options, paths, getApplicationContext()));
                lvDest.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        di.dismiss();

                        // The choice is stored in the shared appDirPath, which restore() reads, so
                        // it also applies to later exports.
                        com.example.albumwisegallary.Utils.appDirPath = paths.get(pos);
                        if (com.example.albumwisegallary.Utils.appDirPath == null) {
                            com.example.albumwisegallary.Utils.appDirPath = Environment.getExternalStorageDirectory() + "/"
                                    + getResources().getString(R.string.app_name);
                        }

                        File dir = new File(com.example.albumwisegallary.Utils.appDirPath);

                        // Only the chosen folder is created here; restore() creates it again if it
                        // is missing.
                        if (!dir.exists())
                            dir.mkdirs();

                        try {
                            ImageModel model = list.get(index);
                            // Any failure, such as an index outside list, is ignored and no export
                            // starts.
                            new RestoreSingleFileAsync(model).execute();
                        } catch (Exception e) {
                        }

                    }
                });
                di.setContentView(view2);
                di.show();

                break;

            default:
                break;
        }

    }

    /**
     * Moves one file out of the private folder into appDirPath. When it moved, it drops the entry,
     * tells MainActivity, and closes the viewer.
     */
    class RestoreSingleFileAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Kept so the result step can test the same path and remove this exact entry.
         */
        ImageModel model;

        public RestoreSingleFileAsync(ImageModel model) {
            this.model = model;

        }

        @Override
        protected Void doInBackground(Void... params) {

            File f = new File(model.path);

            // Runs off the UI thread since a move across storage may copy the whole file.
            restore(f);

            return null;
        }

        protected void onPostExecute(Void result) {
            // A file still in the vault was not exported: the entry and the screen stay.
            if (new File(model.path).exists()) {
                ToastUtils.show(ViewImageActivity.this, "File Export failed");
                return;
            }
            // The entry leaves this list, MainActivity is told through updateAdapter, and the
            // viewer closes.
            list.remove(model);
            MainActivity.main.updateAdapter(model);
            finish();
            super.onPostExecute(result);
        }
    }

    private void restore(File fl) {
        if (com.example.albumwisegallary.Utils.appDirPath == null) {
            com.example.albumwisegallary.Utils.appDirPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
        }

        File dir = new File(com.example.albumwisegallary.Utils.appDirPath);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (com.example.albumwisegallary.Utils.fileDirs == null) {
            // Default vault folder inside app-private storage, used when none was set before.
            com.example.albumwisegallary.Utils.fileDirs = getFilesDir().getAbsolutePath() + "/locker1762";
        }

        String src = fl.getAbsolutePath();
        // The destination keeps the path below the vault folder: ".../locker1762/Album/a.jpg"
        // becomes appDirPath + "/Album/a.jpg". A path that does not contain fileDirs stays
        // unchanged.
        String dst = src.replace(com.example.albumwisegallary.Utils.fileDirs, com.example.albumwisegallary.Utils.appDirPath);
        to = new File(dst);

        // renameTo fails across file systems, for example from internal storage to a card.
        // moveFile then copies and deletes instead. If that fails too, the file stays in the vault
        // and is not scanned.
        if (!fl.renameTo(to)) {
            try {
                FileUtils.moveFile(fl, to);
            } catch (IOException e) {
                return;
            }
        }
        // Asks the media scanner to index the new file so gallery apps see it.
        Utils.scanMedia(getApplicationContext(), to, "image/*");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void toggleFullView() {
        // fillAfter holds each animation's end state until the listener sets the final visibility.
        Animation anim = AnimationUtils.loadAnimation(act, android.R.anim.fade_out);
        Animation anim1 = AnimationUtils.loadAnimation(act, android.R.anim.fade_in);
        anim.setFillAfter(true);
        anim1.setFillAfter(true);
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rlTop.setVisibility(View.GONE);
                rlBottom.setVisibility(View.GONE);
            }
        });

        anim1.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rlTop.setVisibility(View.VISIBLE);
                rlBottom.setVisibility(View.VISIBLE);

            }
        });
        // The bars' current visibility picks the direction: visible ones fade out and the status
        // bar turns black; hidden ones fade in and the status bar takes status_bar_color again.
        // The colour change needs Lollipop or later.
        if (rlTop.getVisibility() == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(0xff000000);
            }
            rlTop.startAnimation(anim);
            rlBottom.startAnimation(anim);

        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }

            rlTop.startAnimation(anim1);
            rlBottom.startAnimation(anim1);
        }
    }

    public class deleteSingleFilesAsync extends AsyncTask<Void, Void, Void> {
        ImageModel model;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // A non-cancellable dialog blocks input until the file is gone.
            pd = new ProgressDialog(ViewImageActivity.this);
            pd.setTitle("Please wait...");
            pd.setMessage("It takes a while, depending on file size");
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.show();
            super.onPreExecute();
        }

        public deleteSingleFilesAsync(ImageModel model) {
            this.model = model;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File f = new File(model.path);
            // The result of delete is not checked; the steps after it run either way.
            f.delete();

            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                if (pd != null) {
                    if (pd.isShowing())
                        pd.dismiss();
                }
            } catch (Exception e) {
            }

            // The entry leaves this list, MainActivity is told through updateAdapterDelete, and
            // the viewer closes.
            list.remove(model);
            MainActivity.main.updateAdapterDelete(model);
            finish();
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onDestroy() {
        // A running slideshow stops with the screen.
        mTimer.cancel();
        super.onDestroy();
        // Drops the keep-awake flag set in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {

                // z is about +9.8 when the device lies face up and about -9.8 when it lies face
                // down. Face up (9..10) lets the next face down act again. Face down (-10..-9) runs
                // the chosen action once until then.
                float z_value = event.values[2];
                if (z_value > 9 && z_value < 10) {
                    isOpened = false;
                } else if (z_value > -10 && z_value < -9 && !isOpened) {
                    isOpened = true;

                    // The action comes from newPosition, read once in onCreate; later changes to
                    // the preference apply on the next open.
                    if (newPosition == 1) {
                        String packageName = prefs.getString("Package_Name", null);
                        Utils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                    }

                    if (newPosition == 2) {
                        URLInput = prefs.getString("URL_Name", null);
                        // The URL is read on each face-down turn, so a new setting takes effect
                        // without reopening; a failed launch is swallowed by the catch.
                        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput));
                        startActivity(openUrlIntent);
                    }

                    if (newPosition == 0) {
                        Intent it_Home = new Intent(Intent.ACTION_MAIN);
                        it_Home.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK is set because the home screen belongs to another task.
                        it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it_Home);
                    }
                }

            } catch (Exception e) {

            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    protected void onResume() {
        try{

            // Puts back the listener onStop removed; sensorManager is only set when face-down was
            // enabled in onCreate.
            if(sensorManager!=null)
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }catch(Exception e){

        }
        super.onResume();
    }

    private void shareItem(final String filePath) {
        // The copy goes under external storage in the app's folder, where the receiving app can
        // read it; the file name is kept and an earlier copy of the same name is overwritten.
        File dstDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() +
                "/.noMedia");
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }
        final String opPath = dstDir.getAbsolutePath() + "/" + new File(filePath).getName();

        new AsyncTask<Void, Void, Void>() {
            ProgressDialog pd;
            boolean failed;
            // A fixed request code with FLAG_UPDATE_CURRENT gives every share the same
            // PendingIntent, so each new alarm replaces the pending one.
            protected static final int REQ_DELETE = 520;

            @Override
            protected void onPreExecute() {
                pd = new ProgressDialog(ViewImageActivity.this);
                pd.setCancelable(false);
                pd.setMessage("preparing...");
                pd.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A copy error only sets failed; the result step reports it.
                    FileUtils.copyFile(new File(filePath), new File(opPath));
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    Intent serviceIntent = new Intent(getApplicationContext(), ClearCacheService.class);
                    PendingIntent pi = PendingIntent.getService(getApplicationContext(), REQ_DELETE,
                            serviceIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // The cleanup service runs 5 * 60 * 1000 = 300000 ms after the latest share,
                    // even when the copy failed; RTC_WAKEUP wakes the device for it.
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (5 * 60 * 1000), pi);
                    pd.dismiss();
                    // A copy that failed is not shared.
                    if (failed) {
                        ToastUtils.show(ViewImageActivity.this, "Share failed");
                        return;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(opPath)));
                    startActivity(Intent.createChooser(shareIntent, "Share image using"));

                } catch (Exception e) {

                }
            }
        }.execute();
    }
}
