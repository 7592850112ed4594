/*
 * Keeps a static reference to the running Application and builds one Volley RequestQueue the first
 * time a request is added. onCreate also stores, in a shared static flag, whether the billing
 * service is available.
 */
package com.calculator.Cadenas;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.anjlab.android.iab.v3.BillingProcessor;

/**
 * Holds the one Volley queue of the app and notes whether in-app billing can be used.
 */
public class MyApplication extends Application {

	private static MyApplication mInstance;

	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		com.example.albumwisegallary.Utils.isServiceAvailable = BillingProcessor.isIabServiceAvailable(this);
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized MyApplication getInstance() {
		return mInstance;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		// Built from the application context on the first add, so the queue is not tied to any
		// activity.
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		mRequestQueue.add(req);
	}
}
