/*
 * Plays the scale_btn animation on a view at every touch event and returns false, so the view's
 * normal click handling still receives the event.
 */
package calculator.applock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calculator.Cadenas.R;

public class BtnTouchListener implements View.OnTouchListener {

	Context c;

	public BtnTouchListener(Context c) {
		this.c = c;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Loaded anew for each event, including move and up events.
		Animation anim = AnimationUtils.loadAnimation(c, R.anim.scale_btn);
		v.startAnimation(anim);
		return false;
	}

}
