package interfaces;

/**
 * Told by the gallery grids how many items are selected each time the selection changes.
 */
public interface GalleryItemSelectListener {
	/**
	 * count is the total now selected, so 0 means the selection is empty.
	 */
	void onItemSelected(int count);
}
