/*
 * Backs a ListView whose rows are either section headers or lockable entries, each entry showing a
 * lock or unlock image from its stored state. The constructor starts LoadAppsTask, which reads the
 * locked packages and the launcher apps off the main thread and swaps the finished list in on the
 * main thread; until then the adapter reports no rows. The two view types keep header and entry
 * views from being recycled into each other.
 */
package calculator.newapplist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calculator.Cadenas.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import calculator.applock.DBHelper;
import calculator.applock.Utils;

/**
 * The app lock list: a header, Wi-Fi ("com.wifi") at position 1 and Bluetooth ("com.bt") at
 * position 2, then a header and every launchable app except this one, by name. The lock state of
 * each row comes from DBHelper. The apps are loaded off the main thread; the listener hears when
 * the list is complete.
 */
public class AppAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_APP = 1;

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * onPostExecute replaces the whole list rather than filling it in place, so readers on the
	 * main thread never see a half-built list.
	 */
	private ArrayList<AppListElement> mList = new ArrayList<AppListElement>();
	private OnEventListener mListener;

	public interface OnEventListener {
		void onLoadComplete();

		void onDirtyStateChanged(boolean dirty);
	}

	public AppAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// When the adapter is built on the main thread, onPostExecute runs later on that thread,
		// so a listener set right after construction is in place when loading ends.
		new LoadAppsTask().execute();
	}

	public void setOnEventListener(OnEventListener listener) {
		mListener = listener;
	}

	private class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppListElement>> {

		@Override
		protected ArrayList<AppListElement> doInBackground(Void... params) {
			PackageManager pm = mContext.getPackageManager();
			ArrayList<String> lockedApps = new DBHelper(mContext).getApsHasStateTrue();

			ArrayList<AppListElement> list = new ArrayList<AppListElement>();
			list.add(new AppListElement(mContext.getString(R.string.applist_header_connections)));
			// Wi-Fi and Bluetooth are stored in the database under the keys "com.wifi" and
			// "com.bt", so their lock state is looked up like any app's.
			list.add(new AppListElement("Wi-Fi", mContext.getResources().getDrawable(R.drawable.wifi),
					"com.wifi", lockedApps.contains("com.wifi")));
			list.add(new AppListElement("Bluetooth", mContext.getResources().getDrawable(R.drawable.bluetooth),
					"com.bt", lockedApps.contains("com.bt")));
			list.add(new AppListElement(mContext.getString(R.string.applist_header_apps)));

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
			// An app with several launcher activities appears only once, because added keeps the
			// packages already taken; this app itself is skipped.
			ArrayList<String> added = new ArrayList<String>();
			ArrayList<AppListElement> apps = new ArrayList<AppListElement>();
			for (ResolveInfo info : infos) {
				String pack = info.activityInfo.packageName;
				if (pack.equals(mContext.getPackageName()) || added.contains(pack))
					continue;
				added.add(pack);
				apps.add(new AppListElement(info.activityInfo.applicationInfo.loadLabel(pm).toString(),
						info.activityInfo.applicationInfo.loadIcon(pm), pack, lockedApps.contains(pack)));
			}
			// Only the apps are sorted, case-insensitively by label, so "camera" comes before
			// "Clock"; the two headers and the connection rows keep their places above them.
			Collections.sort(apps, new Comparator<AppListElement>() {
				@Override
				public int compare(AppListElement a, AppListElement b) {
					return a.label.compareToIgnoreCase(b.label);
				}
			});
			list.addAll(apps);
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<AppListElement> result) {
			mList = result;
			notifyDataSetChanged();
			if (mListener != null)
				mListener.onLoadComplete();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two type constants so that a recycled convertView always has the layout
		// getView expects for its type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mList.get(position).isApp() ? TYPE_APP : TYPE_HEADER;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be clicked or selected.
		return mList.get(position).isApp();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppListElement item = mList.get(position);
		if (!item.isApp()) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.applist_header, parent, false);
			TextView tvHeader = (TextView) convertView.findViewById(R.id.applist_header_text);
			tvHeader.setTypeface(Utils.tf);
			tvHeader.setText(item.label);
			return convertView;
		}
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.applist_item, parent, false);
		((ImageView) convertView.findViewById(R.id.applist_item_icon)).setImageDrawable(item.icon);
		TextView tvName = (TextView) convertView.findViewById(R.id.applist_item_name);
		tvName.setTypeface(Utils.tf);
		tvName.setText(item.label);
		((ImageView) convertView.findViewById(R.id.applist_item_image))
				.setImageResource(item.locked ? R.drawable.app_lock : R.drawable.app_unlock);
		return convertView;
	}
}
