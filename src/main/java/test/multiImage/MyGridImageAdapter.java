package test.multiImage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calculator.Cadenas.R;

import interfaces.GalleryItemSelectListener;

import java.util.List;

import test.multiVideo.MyGridVideoAdapter;

/**
 * The picture grid of one album: the video grid's adapter (selection, select all, selected
 * paths), with picture placeholders when isVideo is false.
 */
public class MyGridImageAdapter extends MyGridVideoAdapter {
	Context con;
	boolean isVideo;

	/**
	 * With isVideo true, this behaves exactly like the video grid.
	 */
	public MyGridImageAdapter(Context con, List<ImagesImageModel> items,
			boolean isVideo, GalleryItemSelectListener listener) {
		super(con, items, listener);
		this.con = con;
		this.isVideo = isVideo;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImagesImageModel item = (ImagesImageModel) getItem(position);
		// Loading again into the same view replaces the video placeholder request.
		if (!isVideo && item.isFile) {
			// The error picture also shows while loading and for files that cannot be decoded.
			Glide.with(con).load(item.path)
			.placeholder(R.drawable.error_image)
					.error(R.drawable.error_image)
					.into((ImageView) view.findViewById(R.id.imageButton1));
		}
		return view;
	}
}
