package test.multiImage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calculator.Cadenas.R;
import com.example.albumwisegallary.Utils;

import java.util.ArrayList;

/**
 * Rows of the album list: each album's name, how many pictures (or videos when isImage is false)
 * its bucket holds, and its newest one as thumbnail.
 */
public class MyGridAlbumAdapter extends BaseAdapter {
	ArrayList<ImagesImageModel> items;
	LayoutInflater inflater;
	Context c;
	boolean isImage;
	/**
	 * countByAlbum sets this for the row being bound, and getView reads it right after. All rows
	 * share the one field.
	 */
	String firstPath;
	RelativeLayout.LayoutParams params;

	public MyGridAlbumAdapter(Context con, ArrayList<ImagesImageModel> items,
			boolean isImage) {
		this.items = items;
		this.isImage = isImage;
		inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.c = con;
		// Thumbnail size scales Utils.w against a 720 base. For example, w 600 gives 125 x 125.
		// Below 330 the thumbnail is slightly taller than wide.
		int w = Utils.w;
		if (w < 330)
			params = new RelativeLayout.LayoutParams(w * 120 / 720, w * 125 / 720);
		else if (w < 490)
			params = new RelativeLayout.LayoutParams(w * 130 / 720, w * 130 / 720);
		else
			params = new RelativeLayout.LayoutParams(w * 150 / 720, w * 150 / 720);
		// Margins are raw pixels and do not scale with density.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.raw_item_album, null);
		TextView text = (TextView) convertView.findViewById(R.id.textView1);
		TextView count = (TextView) convertView.findViewById(R.id.textView2);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageButton1);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		text.setText(items.get(position).fileName);

		int error = isImage ? R.drawable.error_image : R.drawable.error_video;
		// Sets firstPath too, so it runs before the thumbnail load; an empty album shows the
		// error picture.
		firstPath = null;
		int itemCount = countByAlbum(items.get(position).fileName);
		// The count and the thumbnail come from the same query.
		count.setText(itemCount + (isImage ? " Picture(s)" : " Video(s)"));
		Glide.with(c).load(firstPath).placeholder(error).error(error)
				.into(imageView);
		return convertView;
	}

	/**
	 * Counts the media of the named bucket and keeps the path (data column) of the newest one.
	 * Any exception yields 0.
	 */
	private int countByAlbum(String bucket) {
		try {
			Uri uri = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = c.getContentResolver().query(uri, null,
					"bucket_display_name = ?", new String[] { bucket },
					"datetaken DESC");
			int count = cursor.getCount();
			if (cursor.moveToFirst())
				firstPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			cursor.close();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
