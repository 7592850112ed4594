/*
 * Binds a list of SelfieModel entries to a RecyclerView, with an optional header row at position
 * 0. Adapter positions are turned into list indexes by subtracting one while the header is shown.
 * A row's delete button removes the photo file and its database entry, then passes the list index
 * to AppIntruderActivity.
 */
package customAdapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calculator.Cadenas.AppIntruderActivity;
import com.calculator.Cadenas.DbIntruderData;
import com.calculator.Cadenas.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The intruder photos, each with the app and the time. With addHeader a "new intruder" row comes
 * first, so a photo's row is its list index plus one while the header is shown.
 */
public class SelfieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * There are two view types: the header, which binds no data, and a photo row.
	 */
	private static final int TYPE_HEADER = 0, TYPE_ITEM = 1;

	private Context context;
	private ArrayList<SelfieModel> data;
	private boolean hasHeader;

	public SelfieAdapter(Context context, ArrayList<SelfieModel> data, boolean addHeader) {
		this.context = context;
		this.data = data;
		this.hasHeader = addHeader;
	}

	/**
	 * This acts only once; notifyItemRemoved(0) makes every photo row move up by one position.
	 */
	public void removeHeader() {
		if (hasHeader) {
			hasHeader = false;
			notifyItemRemoved(0);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the header only while hasHeader is true; every other position is a photo.
		return hasHeader && position == 0 ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public int getItemCount() {
		// For example, 3 photos with the header shown make 4 rows.
		return data.size() + (hasHeader ? 1 : 0);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (viewType == TYPE_HEADER)
			return new HeaderHolder(inflater.inflate(R.layout.raw_item_selfie_header, parent, false));
		return new SelfieHolder(inflater.inflate(R.layout.raw_item_selfie, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Header rows have no data to bind.
		if (!(holder instanceof SelfieHolder))
			return;
		SelfieHolder h = (SelfieHolder) holder;
		// With the header shown, adapter position 2 binds data index 1.
		SelfieModel model = data.get(hasHeader ? position - 1 : position);
		h.tvAppName.setText("Tried to open " + model.getAppName());
		// The time is saved as "yyyy-MM-dd HH_mm_ss", the form used in the file name
		h.tvTime.setText(model.getTime().replace('_', ':'));
		// Glide shows error_image when the file cannot be loaded, for example when it has been
		// deleted.
		Glide.with(context).load(new File(model.getPath())).error(R.drawable.error_image)
				.into(h.ivSelfie);
	}

	class HeaderHolder extends RecyclerView.ViewHolder {
		HeaderHolder(View v) {
			super(v);
		}
	}

	class SelfieHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView ivSelfie;
		TextView tvAppName, tvTime;

		SelfieHolder(View v) {
			super(v);
			ivSelfie = (ImageView) v.findViewById(R.id.ivSelfie);
			tvAppName = (TextView) v.findViewById(R.id.tvAppName);
			tvTime = (TextView) v.findViewById(R.id.tvTime);
			v.findViewById(R.id.rlDelete).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition returns NO_POSITION while the row is being removed or rebound, so
			// such a tap is ignored.
			int pos = getAdapterPosition();
			if (pos == RecyclerView.NO_POSITION)
				return;
			// The same header offset as in onBindViewHolder: with the header, row 1 is data index
			// 0.
			int index = hasHeader ? pos - 1 : pos;
			SelfieModel model = data.get(index);
			// The file and the database entry are both removed by path. Removing the item from the
			// list is left to AppIntruderActivity, which gets the data index rather than the
			// adapter position.
			new File(model.getPath()).delete();
			new DbIntruderData(context).deletePath(model.getPath());
			AppIntruderActivity.act.removeSelfie(index);
		}
	}
}
