/*
 * Adapter over two parallel lists, where the label at an index goes with the path at the same
 * index. The row count follows the labels, so the paths list must be at least as long. Rows reuse
 * convertView and get the shared typeface on every bind.
 */
package customAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import calculator.applock.Utils;

import com.calculator.Cadenas.R;

import java.util.ArrayList;

/**
 * Rows of a destination chooser: the option's label and, under it, its folder path.
 */
public class DialogUnhideListAdapter extends BaseAdapter {
	/**
	 * Both lists are kept by reference, so changes made to them by the caller show up after the
	 * adapter is notified.
	 */
	ArrayList<String> options;
	ArrayList<String> paths;
	LayoutInflater inflater;

	public DialogUnhideListAdapter(ArrayList<String> options,
			ArrayList<String> paths, Context context) {
		this.options = options;
		this.paths = paths;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns the path rather than the label.
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no view to reuse.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.raw_item_unhide_option, parent, false);
		TextView tvOption = (TextView) convertView.findViewById(R.id.tvOption);
		TextView tvPath = (TextView) convertView.findViewById(R.id.tvPath);
		// The typeface is set on each bind, because a reused row may come from a fresh inflate or
		// an older one.
		tvOption.setTypeface(Utils.tf);
		tvPath.setTypeface(Utils.tf);
		tvOption.setText(options.get(position));
		tvPath.setText(paths.get(position));
		return convertView;
	}
}
