package test.multiImage;

/**
 * One entry of the import galleries: an album (isFile false, path is its folder, fileName its
 * name) or a picture/video file (isFile true) with its selection state.
 */
public class ImagesImageModel {
	public String path;
	public boolean isFile;
	public String fileName;
	public boolean NeedBorder;
	public boolean isChecked;

	/**
	 * isChecked is not a parameter, so every new entry starts unselected.
	 */
	public ImagesImageModel(String path, boolean isFile, String fileName,
			boolean needBorder) {
		super();
		this.path = path;
		this.isFile = isFile;
		this.fileName = fileName;
		this.NeedBorder = needBorder;
	}

	public void setChecked(boolean b) {
		isChecked = b;
	}

	public boolean getchecked() {
		return isChecked;
	}
}
