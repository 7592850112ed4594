/*
 * Runs the app's launcher screen under Robolectric with native graphics, prints each visible
 * non-empty text on it, names any screen it started on top of itself, and writes a PNG picture of
 * it. The launcher activity is found from the manifest by intent resolution, built from that same
 * intent, and its decor view is both walked for texts and drawn into the bitmap.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would (mvn test -Dtest=StartApp): the MAIN/LAUNCHER activity of the
 * manifest, prints the texts on its screen and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// queryIntentActivities gives the manifest's matches for this package; get(0) takes the
		// first and throws if no launcher activity is declared.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, resume and makes the window visible, so the decor view is
		// laid out and has a size before it is drawn.
		Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + type.getName());
		printTexts(root);
		// peek leaves the intent queued, and is null when the screen started nothing.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null && next.getComponent() != null)
			System.out.println("Opened over it: " + next.getComponent().getClassName());

		// The bitmap takes the laid-out size of the decor view; createBitmap throws if either side
		// is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/screen.png");
	}

	private static void printTexts(View view) {
		// A hidden or gone view stops the walk there, so nothing inside it is printed, even
		// children marked visible.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
