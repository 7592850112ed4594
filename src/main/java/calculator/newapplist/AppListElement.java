package calculator.newapplist;

import android.graphics.drawable.Drawable;

/**
 * A row of the app list: an app (or the Wi-Fi / Bluetooth switch) with its lock state, or a
 * header, which has no package.
 */
public class AppListElement {

	/**
	 * A null package marks a header; isApp relies on it.
	 */
	public String packageName;
	public boolean locked;
	public String label;
	public Drawable icon;

	/** A header row. */
	public AppListElement(String label) {
		// A header has no icon and is never locked.
		this.label = label;
	}

	public AppListElement(String label, Drawable icon, String packageName, boolean locked) {
		this.label = label;
		this.icon = icon;
		this.packageName = packageName;
		this.locked = locked;
	}

	public boolean isApp() {
		return packageName != null;
	}
}
