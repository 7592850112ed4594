package calculator.applock;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Runs a camera's preview on the given SurfaceView (the intruder selfie needs a running preview to
 * take a picture). It is a view of its own, added beside the SurfaceView, and draws nothing.
 */
public class Preview extends View implements SurfaceHolder.Callback {

	private final SurfaceHolder mHolder;
	private Camera mCamera;
	private boolean mSurfaceReady;

	public Preview(Context context, SurfaceView surfaceView) {
		super(context);
		mHolder = surfaceView.getHolder();
		mHolder.addCallback(this);
		// Before API 11 a camera preview surface needs push buffers; later versions ignore this
		// call.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/** Shows the camera's preview on the surface, now if the surface is there, else once it is. */
	public void setCamera(Camera camera) {
		mCamera = camera;
		// The surface and the camera can arrive in either order. Both paths call startPreview, so
		// the preview starts when the second one arrives.
		if (mSurfaceReady)
			startPreview();
	}

	private void startPreview() {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			// If setPreviewDisplay fails, the preview stays off and the caller is not told.
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not stopped here. A later surfaceCreated restarts the preview with the
		// same camera.
		mSurfaceReady = false;
	}
}
