package com.example.albumwisegallary;

/**
 * Values shared by the vault screens: the folder shown now (TMP_DIRECTORY), the export folder
 * (appDirPath), the vault root used for exports (fileDirs), the screen size, the thumbnail sizes
 * and the entry types of ImageModel.
 */
public class Utils {
	/**
	 * Changed by the vault screens as the user moves between folders.
	 */
	public static String TMP_DIRECTORY;
	public static String appDirPath;
	public static String fileDirs;

	public static int w, h;
	public static int targetSize, targetSizeGrid;

	/**
	 * Entry types of ImageModel. The values must stay distinct.
	 */
	public static final int FILE_TYPE = 0;
	public static final int IMAGE_TYPE = 1;
	public static final int VIDEO_TYPE = 2;
	public static final int TEXT_TYPE = 3;

	/**
	 * Set once at app start by MyApplication.
	 */
	public static boolean isServiceAvailable;
}
