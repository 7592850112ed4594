/*
 * Holds one video bucket's id, name, date, data string, video count and thumbnail bitmap, plus a
 * checked flag that callers set and read through the two accessors.
 */
package test.multiVideo;

import android.graphics.Bitmap;

public class GalleryVideoAlbum {
	public long bucketId;
	public String bucketName, dateTaken, data;
	public boolean isChecked;
	public int totalCount;
	public Bitmap thumb;
	public GalleryVideoAlbum(long b_id, String b_name, String dateTaken,
			String data, int totalCount,Bitmap bmp) {
		super();
		this.bucketId = b_id;
		this.bucketName = b_name;
		this.dateTaken = dateTaken;
		this.data = data;
		this.totalCount = totalCount;
		this.thumb = bmp;
	}
	public void setChecked(boolean b){
		isChecked = b;
	}
	public boolean getchecked(){
		return isChecked;
	}

}
