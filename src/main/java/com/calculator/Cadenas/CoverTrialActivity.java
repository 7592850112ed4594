package com.calculator.Cadenas;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import calculator.applock.Utils;

/**
 * Trial of the fake cover that the pattern lock shows over a locked app: the "Unfortunately, App
 * has stopped" box. A left-to-right swipe across at least 45% of its button passes the trial
 * (RESULT_OK); a tap tells how.
 */
public class CoverTrialActivity extends Activity {

	private int minSwipeWidth, firstX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cover_trial);
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		final Button btn1 = (Button) findViewById(R.id.button1);
		// Posted so it runs after layout, when getWidth is real. A 400 px button needs a 180 px
		// swipe.
		btn1.post(new Runnable() {
			@Override
			public void run() {
				minSwipeWidth = btn1.getWidth() * 45 / 100;
			}
		});

		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "Swipe from left to right on button.",
						Toast.LENGTH_SHORT).show();
			}
		});

		btn1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					firstX = (int) event.getX();
					// As on the lock screen: before the button is measured, 200 px is the swipe
					if (minSwipeWidth < 50)
						minSwipeWidth = 200;
					break;
				case MotionEvent.ACTION_UP:
					// Only rightward distance counts; a leftward or short swipe falls through.
					// Returning false lets the click listener show the hint on a tap.
					if ((int) event.getX() - firstX >= minSwipeWidth) {
						setResult(RESULT_OK);
						finish();
						return true;
					}
					break;
				}
				return false;
			}
		});
	}
}
