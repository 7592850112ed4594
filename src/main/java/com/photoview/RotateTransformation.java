package com.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Rotates the loaded bitmap by a fixed angle in degrees. The angle is part of the id, so each
 * rotation of an image is cached on its own.
 */
public class RotateTransformation extends BitmapTransformation {
	private float rotateRotationAngle;

	public RotateTransformation(Context context, float rotateRotationAngle) {
		super(context);
		this.rotateRotationAngle = rotateRotationAngle;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		Matrix matrix = new Matrix();
		// With the matrix, createBitmap sizes the result to the rotated bounds, e.g. 400x300
		// turned 90 degrees gives 300x400.
		matrix.postRotate(rotateRotationAngle);
		// outWidth and outHeight are not used; the true flag smooths the rotated pixels.
		return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(),
				toTransform.getHeight(), matrix, true);
	}

	@Override
	public String getId() {
		// Two angles must give two ids, or Glide would serve one rotation's cached bitmap for the
		// other.
		return "com.photoview.RotateTransformation" + rotateRotationAngle;
	}
}
