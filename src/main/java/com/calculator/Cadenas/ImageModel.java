package com.calculator.Cadenas;

/**
 * One entry of the vault listing: a file or a folder, with its type (see
 * com.example.albumwisegallary.Utils) and its selection state.
 */
public class ImageModel {
	public String path;
	public boolean isFile;
	public String fileName;
	/**
	 * NeedBorder keeps its capital letter; callers use the field by this name.
	 */
	public boolean NeedBorder;
	public int type;
	/**
	 * Starts false; only setChecked changes it.
	 */
	public boolean isChecked;

	public ImageModel(String path, boolean isFile, String fileName,
			boolean needBorder, int type) {
		this.path = path;
		this.isFile = isFile;
		this.fileName = fileName;
		this.NeedBorder = needBorder;
		this.type = type;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean getchecked() {
		return isChecked;
	}
}
