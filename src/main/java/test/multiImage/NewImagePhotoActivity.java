/*
 * Shows the photos of one album in a grid and returns the paths the user picks. onCreate reads the
 * "albumName" extra and loads the photos on a background task through photoListByAlbum. It then
 * fills the header with the name, the count and a circular thumbnail of the newest photo, and
 * installs MyGridImageAdapter, which reports selection counts back through onItemSelected. The
 * get-selected button returns the chosen paths as the "paths" extra with RESULT_OK, which
 * NewImageAlbumActivity forwards up. The face-down listener and the one-second onStop check work
 * as on the album screen, and the onStop check also finishes that screen through its static act.
 */
package test.multiImage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.calculator.Cadenas.CalculatorActivity;
import com.calculator.Cadenas.ImportActivity;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.R;
import com.google.analytics.tracking.android.EasyTracker;

import interfaces.GalleryItemSelectListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NewImagePhotoActivity extends Activity implements OnClickListener ,GalleryItemSelectListener{

	
	private GridView mGridView = null;
	MyGridImageAdapter adapter;
	
	ImageView ivThumb;
	
	TextView tvName,tvCount,tvSelected;
	
	SharedPreferences prefs;
	TelephonyManager tmanager;
	
	/**
	 * Read from "selectedPos" when "faceDown" is on: 0 goes home, 1 launches "Package_Name", 2
	 * opens "URL_Name".
	 */
	public int newPosition;
	 boolean isFiles;
     boolean isOpened;
     
     String URLInput;

	@Override 
	public void onStart() { 
	    super.onStart(); 
	    EasyTracker.getInstance(this).activityStart(this); 
	}  
    
    @Override 
	public void onStop() { 
	    super.onStop(); 
	    try{
			// Paired with the registration in onResume, so the sensor is only listened to while
			// this screen is visible.
			if(sensorManager !=null){
					sensorManager.unregisterListener(accelerometerListener);
			}
			}catch(Exception e){}
	    EasyTracker.getInstance(this).activityStop(this); 
	    if(tmanager!=null){
	    // One-shot timer that cancels itself and runs once after a second, off the UI thread.
	    final Timer timer =new Timer();
	    TimerTask tt = new TimerTask() {				
			@Override
			public void run() {
				timer.cancel();
				try{
					if(Utils.isRinging(tmanager)||!Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())){
						// Besides MainActivity and ImportActivity, this also finishes the album
						// screen through its static act, since it sits below this one.
						MainActivity.main.finish();NewImageAlbumActivity.act.finish();ImportActivity.act.finish();
						finish();
					}
					// With the screen off, CalculatorActivity is opened before the chain is
					// closed.
					if(!Utils.isScreenOn(manager)){
						startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
						MainActivity.main.finish();NewImageAlbumActivity.act.finish();ImportActivity.act.finish();
						finish();
					}
				}catch(Exception e){}
			}
		};
		timer.schedule(tt, 1000);
	    }
	}

	@Override 
	protected void onPause() { 
		// Plays the exit animation when leaving, and onResume plays the entry animation when
		// arriving.
		overridePendingTransition(0, R.anim.exit);	    
		super.onPause(); 
	}
	 
	@Override protected void onResume() {
		try{
			if(sensorManager !=null){
			    sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}catch(Exception e){}
	    overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();	   
	}
	
	PowerManager manager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_new_video_images);
		
	    Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		
		prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		manager = (PowerManager) getSystemService(POWER_SERVICE);
		tmanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mGridView=(GridView) findViewById(R.id.gridview);
		ivThumb=(ImageView) findViewById(R.id.iv_albumThumb);
		
		// Screen size comes from com.example.albumwisegallary.Utils, and the thumbnail is 120/480
		// of one side. A phone in portrait uses the width, and any other case uses the height,
		// going by the album screen's static flags. For a 1080-pixel width this gives 1080*120/480
		// = 270 pixels square, and multiplying first keeps integer division from losing precision.
		int screenWidth = com.example.albumwisegallary.Utils.w;
	    int screenHeight = com.example.albumwisegallary.Utils.h;
		
		if(!NewImageAlbumActivity.isLandscape && !NewImageAlbumActivity.isTab){
			ivThumb.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth*120/480, screenWidth*120/480));
		}else{
			ivThumb.setLayoutParams(new RelativeLayout.LayoutParams(screenHeight*120/480, screenHeight*120/480));
		}
		
		tvName=(TextView) findViewById(R.id.tv_albumName);
		tvCount=(TextView) findViewById(R.id.tv_count);
		tvSelected=(TextView) findViewById(R.id.tv_selected_count);
		
		tvName.setTypeface(Utils.tf);
		tvCount.setTypeface(Utils.tf);
		tvSelected.setTypeface(Utils.tf);
		
		final String albumName=getIntent().getStringExtra("albumName");
		new AsyncTask<Void, Void, ArrayList<ImagesImageModel>>() {
			@Override
			protected ArrayList<ImagesImageModel> doInBackground(Void... params) {
				// Runs the media query off the main thread; photoListByAlbum never returns null,
				// so onPostExecute can read result.size() directly.
				return photoListByAlbum(albumName);
			}
			
			@Override
			protected void onPostExecute(ArrayList<ImagesImageModel> result) {				
				tvName.setText(""+albumName);
				tvCount.setText(result.size()+" Picture(s)");
				
	 			// An empty album hides the header, the get-selected button and the grid, and shows
	 			// only the no-image label.
	 			if (result.size() < 1) {
	 				findViewById(R.id.tvNoImage).setVisibility(View.VISIBLE);
	 				findViewById(R.id.ll_header).setVisibility(View.GONE);
	 				findViewById(R.id.rlGetSelected).setVisibility(View.GONE);
	 				mGridView.setVisibility(View.GONE);
	 			} else {
	 				// The first result is the newest photo, because the query sorts by DATE_TAKEN
	 				// descending. setResource wraps the loaded bitmap in a circular drawable
	 				// before showing it, and a failed load shows error_image instead.
	 				Glide.with(getApplicationContext())
	 				.load(result.get(0).path)
	 				.asBitmap()
	 				.centerCrop()
	 				.error(R.drawable.error_image)
	 				.into(new BitmapImageViewTarget(ivThumb) {
	 					@Override
	 					protected void setResource(Bitmap resource) {
	 						RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(
	 							getResources(), resource);
	 						circularBitmapDrawable.setCircular(true);
	 						ivThumb.setImageDrawable(circularBitmapDrawable);
	 					}
	 				});
	 				
	 				// This activity is passed as the GalleryItemSelectListener, so selection
	 				// changes in the grid come back through onItemSelected.
	 				adapter=new MyGridImageAdapter(NewImagePhotoActivity.this,result,false,NewImagePhotoActivity.this);
	 				adapter.setVisible(View.VISIBLE);
	 				mGridView.setAdapter(adapter);
	 			}
			}
		}.execute();
				
				findViewById(R.id.rlGetSelected).setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						// adapter is only set once images were loaded, until then nothing is
						// selected; with an empty album this button is hidden.
						ArrayList<String> listPaths = adapter == null ? new ArrayList<String>() : adapter.getSelectedModel();
						if(!listPaths.isEmpty()){
							Intent it = new Intent();
							it.putExtra("paths", listPaths);
							setResult(RESULT_OK, it);
							finish();
						}else{
							Toast.makeText(NewImagePhotoActivity.this, "must select atleast One Image", Toast.LENGTH_LONG).show();
						}
					}
				});
				
				// Both buttons go to onClick, which switches on the view id.
				findViewById(R.id.rlSelectAll).setOnClickListener(this);
				findViewById(R.id.rlDeselectAll).setOnClickListener(this);

				// Any exception here, such as get(0) throwing with no accelerometer, is swallowed
				// and setup continues.
				try{
				      if(prefs.getBoolean("faceDown", false)){
				          newPosition = prefs.getInt("selectedPos", 0);
				          sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				          accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				          sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
				      }
				      }catch(Exception e){}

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
	   // Only a z reading between -10 and -9, the device lying face down, triggers the action;
	   // isOpened limits it to once until the device faces up again.
	   if (!(z_value > 9 && z_value < 10) && z_value>-10 && z_value <-9) {
	    if(!isOpened){
	     isOpened=true;
	     // The stored position picks one action, and the checks are exclusive because newPosition
	     // holds a single value.
	     if(newPosition == 1){
	      String packageName   = prefs.getString("Package_Name", null);
	      Utils.launchApp(getApplicationContext(), getPackageManager(), packageName);        
	     }
	     if(newPosition == 2){
	      URLInput      = prefs.getString("URL_Name", null);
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
	
	/**
	 * Queries every column for images whose bucket_display_name equals albumName, with the name
	 * bound as a parameter, newest first. Each row yields a model holding the DATA path and the
	 * file name, so "/sdcard/DCIM/Camera/a.jpg" gives "a.jpg". Two folders sharing a display name
	 * both contribute their photos. On any exception, the trace is printed, the cursor is closed
	 * and the photos gathered so far are returned.
	 */
	private ArrayList<ImagesImageModel>photoListByAlbum(String albumName){
        ArrayList<ImagesImageModel> photoList=new ArrayList<ImagesImageModel>();        
        Cursor cursor = null;
        try{
            String searchParams =
            "bucket_display_name = ?";

            cursor = getContentResolver().query
                ( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                  searchParams,new String[]{albumName},MediaStore.Images.Media.DATE_TAKEN +" DESC");           

            // Checking the count before moveToFirst keeps the do-while from reading a row of an
            // empty cursor; the cursor is closed in both branches.
            if(cursor.getCount()>0){               
                cursor.moveToFirst();
                do{                    
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    File f=new File(path);                    
                     photoList.add(new ImagesImageModel(path,true,f.getName(),true));                    
                }while(cursor.moveToNext());                
                cursor.close();
            }else {
                cursor.close();
            }
        } catch (Exception e){
            e.printStackTrace();
            if(cursor!=null)
                cursor.close();
        }
        return photoList;
    }

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Both actions act on the adapter only once it exists, because it is set only after a
		// non-empty load.
		switch (v.getId()) {
		case R.id.rlSelectAll:
			if(adapter!=null)
				adapter.setAllSelected();
			break;	
			
		case R.id.rlDeselectAll:
			if(adapter!=null)
				adapter.clearSelection();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemSelected(int count) {
		// Called by the adapter with the current number of selected items, which updates the
		// header counter.
		tvSelected.setText(count+" items(s) selected");
	}
	
}
