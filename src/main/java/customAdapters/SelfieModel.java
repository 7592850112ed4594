package customAdapters;

/** One intruder photo: its file, the time it was taken and the app that was being opened. */
public class SelfieModel {
	private String path, time, appName;

	/**
	 * The three strings are stored exactly as given. Nothing is checked or parsed here.
	 */
	public SelfieModel(String path, String time, String appName) {
		this.path = path;
		this.time = time;
		this.appName = appName;
	}

	public String getPath() {
		return path;
	}

	public String getTime() {
		return time;
	}

	public String getAppName() {
		return appName;
	}
}
