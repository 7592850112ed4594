/*
 * Lists the device's image albums from the media store and passes the user's photo picks back to
 * whoever started this screen. onCreate starts a background task that fills arrayListAlbums
 * through getPhotoList, and the list view gets its adapter only when that task finishes. Tapping
 * an album opens NewImagePhotoActivity for it, and an OK result carrying data is passed straight
 * up as this activity's own result. When the "faceDown" preference is set, an accelerometer
 * listener acts on a face-down turn; it is registered in onCreate and onResume and removed in
 * onStop. onStop also schedules a one-second check that can close the whole activity chain.
 */
package test.multiImage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.Utils;

import com.calculator.Cadenas.CalculatorActivity;
import com.calculator.Cadenas.ImportActivity;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NewImageAlbumActivity extends Activity implements OnItemClickListener {
	
	private ListView mListView = null;
	TextView tvLoading;
	TelephonyManager tmanager;
	
	private ArrayList<ImagesImageModel>arrayListAlbums;
	MyGridAlbumAdapter adapter;
	
	/**
	 * Static handle set in onCreate so NewImagePhotoActivity can finish this screen from its own
	 * onStop timer.
	 */
	public static Activity act;
	
	 boolean isFiles;
     boolean isOpened;
     
     String URLInput;
     /**
      * Read from "selectedPos": 0 opens the home screen, 1 launches the package saved as
      * "Package_Name", 2 opens the URL saved as "URL_Name".
      */
     public int newPosition; 
     SharedPreferences mSharedPrefs;
	 private InterstitialAd mInterstitial;
	 
	 PowerManager manager;
	 
	 /**
	  * Static so NewImagePhotoActivity can read them when sizing its thumbnail;
	  * onConfigurationChanged refreshes both.
	  */
	 public static boolean isLandscape,isTab;
	 
	 /**
	  * Request code for the photo screen; onActivityResult only forwards results that carry this
	  * code.
	  */
	 int REQ_PHOTOS=900;
	 
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_new_video_album); 
		
		act=this;
		
		if(mSharedPrefs == null){
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
		
		isTab=getResources().getBoolean( R.bool.isTablet );
		isLandscape=(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);

	    Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		
		 manager = (PowerManager) getSystemService(POWER_SERVICE);
		 tmanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setOnItemClickListener(NewImageAlbumActivity.this);
		
		tvLoading=(TextView) findViewById(R.id.textView2);
		tvLoading.setTypeface(Utils.tf);
		((TextView)findViewById(R.id.textView1)).setTypeface(Utils.tf);
		
		arrayListAlbums=new ArrayList<ImagesImageModel>();
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				tvLoading.setVisibility(View.VISIBLE);
				tvLoading.setText("Loading gallery...");
				// Five seconds after loading starts, if the background query has already added
				// some albums, the label changes; the fade-in animation plays only while the label
				// is still visible.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if(arrayListAlbums.size()>0){							
							if(tvLoading.getVisibility()==View.VISIBLE){
								tvLoading.startAnimation(AnimationUtils.loadAnimation(act, R.anim.fade_in));
							}
							tvLoading.setText("just few moments more..");
						}
					}
				}, 5000);
				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					getPhotoList();
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Error getting Albumbs List,try again", Toast.LENGTH_LONG).show();
						}
					});
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// With no albums the label stays visible reading "No Images" and no adapter is
				// set, so item clicks cannot happen.
				if(arrayListAlbums.size()<1){
					tvLoading.setText("No Images");
				}else{
					tvLoading.setVisibility(View.GONE);
					adapter=new MyGridAlbumAdapter(NewImageAlbumActivity.this,arrayListAlbums,true);
					mListView.setAdapter(adapter);
				}
			}
		}.execute();

		// Any exception here, such as get(0) throwing on a device with no accelerometer, is
		// swallowed and onCreate still completes.
		try{
		      if(mSharedPrefs.getBoolean("faceDown", false)){
		          newPosition = mSharedPrefs.getInt("selectedPos", 0);
		          sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		          accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		          sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		      }
		      }catch(Exception e){}
	 }
	 
	 /**
	  * Builds one ImagesImageModel per album row from the grouped media query, adding to
	  * arrayListAlbums in cursor order. Each album takes its folder from the DATA path of its row,
	  * so "/sdcard/DCIM/Camera/a.jpg" gives the parent "/sdcard/DCIM/Camera" and the name
	  * "Camera".
	  */
	 private void getPhotoList() throws Exception {
         final String[] PROJECTION_BUCKET =
             {
                 ImageColumns.BUCKET_ID,ImageColumns.BUCKET_DISPLAY_NAME ,
                 ImageColumns.DATE_TAKEN,ImageColumns.DATA};

         // Closes the selection's parenthesis to group the rows into one per album
         final String BUCKET_GROUP_BY =
             "1) GROUP BY 1,(2";

         // Albums whose newest photo was taken most recently come first.
         final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";
         Cursor cur = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,PROJECTION_BUCKET, BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);
         try{
         if(cur != null){            
             if(cur.moveToFirst()){
                 int bucketColumn =cur.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
                 int dataColumn =cur.getColumnIndex(ImageColumns.DATA);                
                 do{
                     String bucket=cur.getString(bucketColumn);
                     String data=cur.getString(dataColumn);                    
                     // Rows with a null or empty bucket name are skipped.
                     if(bucket != null && bucket.length() >0){                        
                         File f=new File(data);
                         if(f != null){
                        	 ImagesImageModel album=new ImagesImageModel(f.getParent(), false, f.getParentFile().getName(), false);
                        	 arrayListAlbums.add(album);
                         }
                     }
                 }while(cur.moveToNext());
             }
         }
         }finally{
         cur.close();
         }
     }
	 
	 SensorManager sensorManager;
		Sensor accelerometerSensor;
		// Reacts once when the device is turned face down
		private SensorEventListener accelerometerListener = new SensorEventListener() {

		 @Override
		 public void onAccuracyChanged(Sensor sensor, int accurancy) {
		 }

		 @Override
		 public void onSensorChanged(SensorEvent event) {
		  try{
		   float z_value = event.values[2];
		   // The accelerometer z axis reads about -9.8 m/s² when the device lies face down, so
		   // only readings strictly between -10 and -9 count; -9.81 triggers, while -10.3 from a
		   // shake does not.
		   if (!(z_value > 9 && z_value < 10) && z_value>-10 && z_value <-9) {
		    if(!isOpened){
		     // Set before acting, so the action runs once even as further face-down readings
		     // arrive; facing up again clears it.
		     isOpened=true;
		     if(newPosition == 1){
		      String packageName   = mSharedPrefs.getString("Package_Name", null);
		      Utils.launchApp(getApplicationContext(), getPackageManager(), packageName);             
		     }
		     if(newPosition == 2){
		      URLInput      = mSharedPrefs.getString("URL_Name", null);
		      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput));
		      startActivity(intent);
		     }
		     if(newPosition == 0){
		      Intent  it_Home = new Intent(Intent.ACTION_MAIN); 
		      it_Home.addCategory(Intent.CATEGORY_HOME); 
		      it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		      startActivity(it_Home);
		     }
		    }
		   }
		   else if(z_value > 9 && z_value < 10)
		    isOpened=false;
		  }catch(Exception e){}
		 }
		};

    @Override 
	public void onStart() { 
	    super.onStart(); 
	    EasyTracker.getInstance(this).activityStart(this); 
	}  
    
    @Override 
	public void onStop() { 
	    super.onStop(); 
	    EasyTracker.getInstance(this).activityStop(this); 
	    try{
	      
			// Paired with the registration in onResume, so sensor readings stop while the screen
			// is not visible.
			if(sensorManager !=null){
					sensorManager.unregisterListener(accelerometerListener);
			}
		}catch(Exception e){}
	    if(tmanager!=null){
	    // One-shot timer: the task cancels its own timer first, so the timer thread ends after
	    // this single run, which happens off the UI thread.
	    final Timer timer =new Timer();
	    TimerTask tt = new TimerTask() {				
			@Override
			public void run() {
				timer.cancel();
				try{
					// Ringing, or Utils reporting another package as the current process, closes
					// MainActivity, ImportActivity and this screen through their static handles.
					if(Utils.isRinging(tmanager)||!Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())){
						MainActivity.main.finish();ImportActivity.act.finish();
						finish();
					}
					// Screen off opens CalculatorActivity before closing the chain; both checks
					// can pass in the same run, so finish may be reached twice.
					if(!Utils.isScreenOn(manager)){
						startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
						MainActivity.main.finish();ImportActivity.act.finish();
						finish();
					}
				}catch(Exception e){}
			}
		};
		timer.schedule(tt, 1000);
	    }
	}
  
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The album's fileName is sent as "albumName", which the photo screen matches against
		// bucket_display_name; if the first start throws, it is retried with
		// FLAG_ACTIVITY_NEW_TASK.
		try{
			Intent it=new Intent(getApplicationContext(), NewImagePhotoActivity.class);
			it.putExtra("albumName", arrayListAlbums.get(position).fileName);
			startActivityForResult(it, REQ_PHOTOS);
		}catch(Exception e){			
			Intent it=new Intent(getApplicationContext(), NewImagePhotoActivity.class);
			it.putExtra("albumName", arrayListAlbums.get(position).fileName);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(it, REQ_PHOTOS);
		}
         
        // mInterstitial exists only when onResume found "hideAd" false, and it is shown only once
        // loaded.
        if (mInterstitial != null && mInterstitial.isLoaded()) {
        	mInterstitial.show();
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with data from the photo screen is forwarded, ending this screen; a
		// cancel leaves the album list open.
		if(requestCode==REQ_PHOTOS){
			if(resultCode==RESULT_OK){
				if(data!=null){
					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			// Keeps the static flags current so a photo screen opened after rotation sizes its
			// thumbnail for the new orientation.
			isTab=getResources().getBoolean( R.bool.isTablet );
			isLandscape=(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		if(mSharedPrefs == null){
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
		 // "hideAd" defaults to true, so an ad is requested only when the preference is stored as
		 // false; each resume creates and loads a new interstitial.
		 if(!mSharedPrefs.getBoolean("hideAd", true)){
         	mInterstitial=new InterstitialAd(getApplicationContext());
 			mInterstitial.setAdUnitId(getResources().getString(R.string.intertitial_setting_sound_vibrate));
 			mInterstitial.loadAd(new AdRequest.Builder().build());
         }
		 try{
				// sensorManager is set only in onCreate when "faceDown" is on, so without it
				// nothing is registered.
				if(sensorManager !=null){
				    sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}catch(Exception e){}
		super.onResume();
	}
}
