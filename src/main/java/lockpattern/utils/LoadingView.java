package lockpattern.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

/**
 * An AsyncTask that shows the given progress view while it runs. Subclasses overriding
 * onPostExecute or onCancelled call super so the view is hidden again.
 */
public abstract class LoadingView<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private final View mViewLoading;

	/**
	 * context is not kept. Only the view is used: it is shown before the background work and
	 * hidden when the work ends or is cancelled.
	 */
	public LoadingView(Context context, View viewLoading) {
		mViewLoading = viewLoading;
	}

	@Override
	protected void onPreExecute() {
		mViewLoading.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPostExecute(Result result) {
		mViewLoading.setVisibility(View.GONE);
	}

	@Override
	protected void onCancelled() {
		mViewLoading.setVisibility(View.GONE);
	}
}
