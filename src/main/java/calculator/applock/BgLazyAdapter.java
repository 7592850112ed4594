/*
 * Feeds the background grid. Each cell shows the full image when the item is available, or its
 * thumbnail otherwise, loaded with Glide, plus a download overlay for items not yet downloaded. It
 * keeps the caller's list by reference, so additions show after notifyDataSetChanged.
 */
package calculator.applock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calculator.Cadenas.R;

import customAdapters.BgImageModel;

import java.util.ArrayList;

public class BgLazyAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<BgImageModel> data;
	/**
	 * Static, so every new adapter replaces the inflater used by all of them.
	 */
	private static LayoutInflater inflater = null;

	public BgLazyAdapter(Activity activity, ArrayList<BgImageModel> data, String foldername) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// Positions double as ids, so an id is not stable when items are inserted ahead of it.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.raw_item_bg, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.iv1);
			holder.flDownload = (FrameLayout) convertView.findViewById(R.id.flDownload);

			// Cell height is 320/800 of the screen height, with the multiply done first in integer
			// math; a 1920-pixel screen gives 614400 / 800 = 768 pixels.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					Utils.h * 320 / 800 );

			holder.image.setLayoutParams(lp);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		BgImageModel model = (BgImageModel)getItem(position);
		
		String url = model.isAvailable ? model.imageUrl : model.thumbUrl;
		
		Glide.with(activity)
	    .load(url)
	    
	    .into(holder.image);
		
		// Set on every call because recycled cells keep the visibility from their previous item.
		holder.flDownload.setVisibility(model.isAvailable ? View.GONE : View.VISIBLE);

		return convertView;
	}

	class ViewHolder {
		ImageView image;
		FrameLayout flDownload;
	}

}
