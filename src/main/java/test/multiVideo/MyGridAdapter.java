/*
 * Grid adapter that shows each model as a cell with a name, a check toggle and a Glide-loaded
 * image. Entries flagged as files load their own path and may show a border mask. Other entries
 * are treated as albums: getView queries MediaStore for the video count of the bucket named by
 * fileName, and that query also stores the newest video's path in firstVideoPath, which the album
 * branch loads right after. The toggle writes its state back into the model at its tagged
 * position, and getSelectedModel later collects the checked paths.
 */
package test.multiVideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.calculator.Cadenas.R;
import com.example.albumwisegallary.Utils;

import java.util.ArrayList;
import java.util.List;

import test.multiImage.ImagesImageModel;

@SuppressLint("NewApi") public class MyGridAdapter extends BaseAdapter {
	/**
	 * Check state is written straight into these models, so the selection survives view recycling.
	 */
	List<ImagesImageModel> items;
	LayoutInflater inflater;
	Context c;
	ToggleButton tb;
	/**
	 * Applied to every toggle in getView. setVisible only changes this value, so rows already on
	 * screen keep the old one until they are bound again.
	 */
	int visibility=View.GONE;
	int w,h;
	/**
	 * Set as a side effect of videoCountByAlbum and read immediately after it in the album branch.
	 * It only changes when the queried bucket has at least one video.
	 */
	String firstVideoPath;
	RelativeLayout.LayoutParams params;
	public MyGridAdapter(Context con, List<ImagesImageModel> items) {
		this.items = items;
		inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.c = con;
		w=Utils.w;
		h=Utils.h;
		// Cell size scales from the screen width on a 720 base. For w = 480 the middle branch
		// gives 480*130/720 = 86 px square (integer division), and for w = 320 the first branch
		// gives 53 by 55.
		if(w<330)
			params=new RelativeLayout.LayoutParams(w*120/720, w*125/720);
		else if(w<490)
			params=new RelativeLayout.LayoutParams(w*130/720, w*130/720);
		else
			params=new RelativeLayout.LayoutParams(w*150/720, w*150/720);
		
		params.setMargins(2, 2, 2, 2);
	}

	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * These are fields rather than locals, so after each getView they point at the views of the
	 * row bound last.
	 */
	ImageView imageView,iv_mask;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.raw_item_album, null);
		TextView text = (TextView) convertView.findViewById(R.id.textView1);
		TextView count = (TextView) convertView.findViewById(R.id.textView2);
		tb = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
		tb.setVisibility(visibility);
		// A new listener is set on every bind, replacing the one from the row this view showed
		// before. It reads the position from the tag rather than capturing it.
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int pos = (Integer) buttonView.getTag();
				items.get(pos).setChecked(isChecked);
			}
		});
		String nameText=items.get(position).fileName;
		// Names longer than nine characters are cut to nine plus two dots, e.g. "Camera Roll
		// Videos" becomes "Camera Ro..".
		if(nameText.length()>9)
			nameText=nameText.substring(0,9)+"..";
		text.setText(nameText);
		
		imageView = (ImageView) convertView.findViewById(R.id.imageButton1);
		iv_mask=(ImageView)convertView.findViewById(R.id.iv_mask);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(items.get(position).isFile){
			if(items.get(position).NeedBorder)
				iv_mask.setVisibility(View.VISIBLE);
			else
				iv_mask.setVisibility(View.GONE);
			Glide.with(c)
			.load(items.get(position).path)
			.placeholder(R.drawable.error_video)
			.error(R.drawable.error_video)
			.into(imageView);
		} else{
			// album entry: show its video count and the newest video as thumbnail
			text.setVisibility(View.VISIBLE);
			// This call must run before the Glide load below, because it is what sets
			// firstVideoPath for this album.
			int itemCount=videoCountByAlbum(items.get(position).fileName);
			count.setText(itemCount+" Video(s)");
			Glide.with(c)
			.load(firstVideoPath)
			.placeholder(R.drawable.error_video)
			.error(R.drawable.error_video)
			.into(imageView);
		}
			
		

		// The tag is set before setChecked because setChecked can fire the listener above, which
		// reads this tag to find the model.
		tb.setTag(position);
		tb.setChecked(items.get(position).isChecked);
		return convertView;
	}
	public void setVisible(int vis){
	  visibility	=vis;
	}
	
	/**
	 * Only clears the models and does not call notifyDataSetChanged, so visible toggles update
	 * when their rows are next bound.
	 */
	public void clearSelection(){
		for(ImagesImageModel im :items)
			im.isChecked=false;
	}
	
	/**
	 * Returns the paths of checked models in list order, or an empty list when none is checked.
	 */
	public ArrayList<String> getSelectedModel() {
		ArrayList<String> model = new ArrayList<String>();
		for (ImagesImageModel im : items) {
			if(im.getchecked())
				model.add(im.path);
		}
		return model;
	}
	
	/**
	 * Counts videos in the named bucket, newest first, and keeps the path (data column) of the
	 * first row. Any exception yields 0.
	 */
	private int videoCountByAlbum(String bucket) {
		try {
			// The bucket name goes in as a selection argument, and sorting by datetaken descending
			// puts the newest video in the first row.
			String searchParams = "bucket_display_name = ?";
			Cursor cursor = c.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
					searchParams, new String[] { bucket }, "datetaken DESC");

			int count = 0;
			// If the query returns null, getCount throws and the catch returns 0.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				firstVideoPath=cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
				count=cursor.getCount();
			}
			cursor.close();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}
}
