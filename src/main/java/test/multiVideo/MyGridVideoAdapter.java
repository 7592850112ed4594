/*
 * Grid adapter for the videos of one album, where each cell is a Glide thumbnail with a toggle. A
 * view holder means the click listener is attached once per inflated view. Selection lives in the
 * models' isChecked flags, while selectedCount keeps a running total that every change reports to
 * the GalleryItemSelectListener. A toggle click moves the total by one, setAllSelected flips
 * between all and none, and clearSelection resets it to zero; the last two also refresh the grid.
 */
package test.multiVideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.calculator.Cadenas.R;
import com.example.albumwisegallary.Utils;

import interfaces.GalleryItemSelectListener;

import java.util.ArrayList;
import java.util.List;

import test.multiImage.ImagesImageModel;

/*************************************** 
 * this class used in showing the video thumbnails of selected album
 * 
 */

@SuppressLint("NewApi") public class MyGridVideoAdapter extends BaseAdapter {

	List<ImagesImageModel> items;
	LayoutInflater inflater;
	Context c;
	int visibility = View.GONE;
	int w, h;
	GalleryItemSelectListener mListener;
	/**
	 * Refreshed on each getCount call and compared with selectedCount to decide whether everything
	 * is selected.
	 */
	int totalItemsCount;
	/**
	 * Running count of checked models, kept in step by the click listener and the bulk methods
	 * rather than recounted from the list.
	 */
	int selectedCount;
	boolean isAllSelected;
	LinearLayout.LayoutParams params;

	public MyGridVideoAdapter(Context con, List<ImagesImageModel> items,
			GalleryItemSelectListener listener) {
		this.items = items;
		mListener = listener;
		inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.c = con;
		w = Utils.w;
		h = Utils.h;
		// Scaled on a 480 base, and the first two branches use the same 140 factor. So w = 480
		// yields 140 px squares, and w = 720 yields 225 px through the last branch.
		if (w < 330)
			params = new LinearLayout.LayoutParams((w * 140) / 480, (w * 140) / 480);
		else if (w < 490)
			params = new LinearLayout.LayoutParams(w * 140 / 480, w * 140 / 480);
		else
			params = new LinearLayout.LayoutParams(w * 150 / 480, w * 150 / 480);

		params.setMargins(2, 2, 2, 2);
	}

	@Override
	public int getCount() {
		totalItemsCount = items.size();
		return totalItemsCount;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.raw_item_image, null);
			holder = new ViewHolder();
			holder.tb = (ToggleButton) convertView
					.findViewById(R.id.toggleButton1);
			// An OnClickListener is used rather than a checked-change listener, so the setChecked
			// call during binding does not touch the count. The position comes from the tag set at
			// each bind.
			holder.tb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					// The new state is the inverse of the model's flag, not read from the button.
					boolean isChecked = !items.get(pos).isChecked;
					items.get(pos).setChecked(isChecked);
					if (isChecked)
						selectedCount++;
					else
						selectedCount--;

					mListener.onItemSelected(selectedCount);
					// Records a manual full selection, so the next setAllSelected call clears
					// everything instead of selecting again.
					isAllSelected = selectedCount == totalItemsCount;
				}

			});
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageButton1);
			holder.imageView.setLayoutParams(params);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		holder.tb.setVisibility(visibility);
		// Only file entries get a thumbnail request.
		if (items.get(position).isFile) {
			Glide.with(c).load(items.get(position).path)
			.placeholder(R.drawable.error_video)
					.error(R.drawable.error_video).into(holder.imageView);
		}

		holder.tb.setTag(position);
		holder.tb.setChecked(items.get(position).isChecked);
		return convertView;
	}

	public void setVisible(int vis) {
		visibility = vis;
	}

	public void clearSelection() {
		for (ImagesImageModel im : items)
			im.isChecked = false;
		isAllSelected = false;
		selectedCount = 0;
		mListener.onItemSelected(selectedCount);
		notifyDataSetChanged();
	}

	/**
	 * Flips between all and none. With 5 items and isAllSelected false, the first call checks all
	 * five and reports 5, and the next unchecks them and reports 0.
	 */
	public void setAllSelected() {

		isAllSelected = !isAllSelected;
		for (ImagesImageModel im : items) {
			im.isChecked = isAllSelected;
		}
		// Uses totalItemsCount from the last getCount call rather than counting the list.
		selectedCount = isAllSelected ? totalItemsCount : 0;
		mListener.onItemSelected(selectedCount);
		notifyDataSetChanged();

	}

	public ArrayList<String> getSelectedModel() {
		ArrayList<String> model = new ArrayList<String>();
		for (ImagesImageModel im : items) {
			if (im.getchecked())
				model.add(im.path);
		}
		return model;
	}

	private class ViewHolder {
		ImageView imageView;
		ToggleButton tb;
	}
}
