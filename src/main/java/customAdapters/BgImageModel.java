package customAdapters;

/**
 * A lock background: the image, its thumbnail, and whether the image is on the device already.
 */
public class BgImageModel {

	public String imageUrl;
	public String thumbUrl;
	public boolean isAvailable;

	public BgImageModel(String imageUrl, String thumbUrl, boolean isAvailable) {
		this.imageUrl = imageUrl;
		this.thumbUrl = thumbUrl;
		// isAvailable true means imageUrl is on the device already and needs no download.
		this.isAvailable = isAvailable;
	}

	/** A wallpaper of the server, not downloaded yet. */
	public BgImageModel(String imageUrl, String thumbUrl) {
		this(imageUrl, thumbUrl, false);
	}
}
