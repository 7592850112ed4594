/*
 * Fetches the wallpapers of one category with a single Volley POST, which the constructor sends,
 * and passes the result to an onListLoaded listener. The request is only queued when a network is
 * connected; otherwise no callback happens. A reply needs success equal to 1 and an array of
 * objects with an image URL and a thumbnail URL. Each object becomes a BgImageModel added to the
 * list field. Any other reply, an empty array, a parse error or a Volley error leads to
 * loadFailed.
 */
package com.obrotix.reciever;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.calculator.Cadenas.MyApplication;

import customAdapters.BgImageModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadWallpapers {

	Context context;
	onListLoaded listener;
	protected static final String TAG = "main";
	private static String url_wallpaper_list = "http://www.example-studio.example/wallpapers/getlist_from_category.php";

	// JSON Node names
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_THUMBS = "thumburl";
	private static final String TAG_IMAGEURL = "imageurl";
	/**
	 * This is the key of the wallpaper array in the JSON reply.
	 */
	private static String TAG_WALLPAPERS =  "applock";
	String category = "";

	/**
	 * The listener receives this field itself, not a copy.
	 */
	ArrayList<BgImageModel>  list = new ArrayList<BgImageModel>();

	// wallpapers JSONArray
	JSONArray wallpapers = null;

	public LoadWallpapers(Context context, String category, onListLoaded mLoadListener) {
		this.context = context;
		this.category = category;	
		listener = mLoadListener;
		// With no connection, nothing is sent and neither listener method is called.
		if(isNetworkAvailable()){
			CustomRequest req = new CustomRequest(Request.Method.POST, url_wallpaper_list, getParams(), new Response.Listener<JSONObject>() {
	
				@Override
				public void onResponse(JSONObject json) {
					Log.d(TAG, json.toString());
					if (json != null) {
						try {
							// Checking for SUCCESS TAG
							int success = json.getInt(TAG_SUCCESS);
	
							// Any other value, for example 0, is reported as a failure.
							if (success == 1) {
								// wallpapers found
								// Getting the array of wallpapers
								JSONArray wallpapers = json.getJSONArray(TAG_WALLPAPERS);
	
								// looping through all wallpapers
								for (int i = 0; i < wallpapers.length(); i++) {
									JSONObject c = wallpapers.getJSONObject(i);
	
									// Storing each json item in variable
									String imageUrl = c.getString(TAG_IMAGEURL);
									// getString throws if a key is missing, which stops the loop
									// and reports loadFailed even when earlier items were already
									// added.
									String thumbUrl = c.getString(TAG_THUMBS);
	
									BgImageModel bgModel = new BgImageModel(imageUrl, thumbUrl);
	
									// adding model to the list
									list.add(bgModel);
								}
								// An empty array in the reply leaves the list empty and ends in
								// loadFailed.
								if(list!=null && !list.isEmpty()){
									listener.gotList(list);
								}else{
									listener.loadFailed();
								}
							} else {
								listener.loadFailed();
							}
						} catch (JSONException e) {
							listener.loadFailed();
						} catch(Exception ex){
							// This also catches exceptions thrown by gotList, in which case
							// loadFailed is called after it.
							listener.loadFailed();
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Volley calls this for failures such as timeouts or error status codes.
					listener.loadFailed();
					VolleyLog.d(TAG, "Error: " + error.getMessage());
				}
			});
			// Adding request to request queue
			MyApplication.getInstance().addToRequestQueue(req);
		}
		
	}

	
	
	 /**
	  * The category is sent as the only form field of the POST.
	  */
	 private Map<String, String> getParams() {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("category", category);
	        return params;
	    }
	
	 
	 /**
	  * True only when there is an active network that reports it is connected.
	  */
	 private boolean isNetworkAvailable() {
			ConnectivityManager connectivityManager = 
									(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		  }
	 
}
