package lockpattern.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

public class UI {

	private UI() {
	}

	/**
	 * When the window is a floating dialog on a large or extra-large screen, widens it to a fixed
	 * part of the screen (80% in portrait, 60% in landscape) instead of wrapping its content. Full
	 * screen windows are left alone.
	 */
	public static void adjustDialogSizeForLargeScreens(Window dialogWindow) {
		if (!dialogWindow.isFloating())
			return;

		int screenSize = dialogWindow.getContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE
				&& screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE)
			return;

		DisplayMetrics metrics = dialogWindow.getContext().getResources().getDisplayMetrics();
		// Orientation is taken from the current pixel sizes, so a square screen counts as
		// landscape.
		boolean isPortrait = metrics.widthPixels < metrics.heightPixels;
		// For example, 1200 px wide in portrait gives a 960 px wide dialog.
		int width = (int) (metrics.widthPixels * (isPortrait ? 0.8f : 0.6f));
		dialogWindow.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
