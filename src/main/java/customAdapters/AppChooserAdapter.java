/*
 * Adapter over a list of ApplicationInfo. getItem returns the entry itself, and each row shows
 * that app's icon and label as loaded through the given PackageManager. Rows reuse convertView
 * when the list supplies one.
 */
package customAdapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calculator.Cadenas.R;

import java.util.List;

/** Rows of the installed apps, icon and label, for picking the app opened on face down. */
public class AppChooserAdapter extends BaseAdapter {
	private List<ApplicationInfo> apps;
	private PackageManager pm;
	private LayoutInflater inflater;

	public AppChooserAdapter(Context context, List<ApplicationInfo> apps, PackageManager pm) {
		this.apps = apps;
		this.pm = pm;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the ApplicationInfo itself, so a click handler can cast it back.
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no view to reuse.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.raw_item_app_chooser, parent, false);
		// The icon and label are loaded again on every bind; nothing is cached.
		ApplicationInfo info = apps.get(position);
		((ImageView) convertView.findViewById(R.id.ivAppIcon)).setImageDrawable(info.loadIcon(pm));
		((TextView) convertView.findViewById(R.id.tvAppName)).setText(info.loadLabel(pm));
		return convertView;
	}
}
