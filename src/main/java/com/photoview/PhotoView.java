package com.photoview;

import android.content.Context;
import android.view.View;

import com.calculator.Cadenas.ViewImageActivity;

import uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener;

/**
 * A zoomable image page of ViewImageActivity; a tap shows or hides the viewer's top and bottom
 * bars.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context) {
		super(context);
		setOnViewTapListener(new OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				// Depends on ViewImageActivity having set act before its pages are shown.
				ViewImageActivity.act.toggleFullView();
			}
		});
	}
}
