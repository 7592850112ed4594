/*
 * Callbacks for a list load: gotList with the items, or loadFailed.
 */
package com.obrotix.reciever;

import java.util.ArrayList;

public interface onListLoaded {
	public void gotList(ArrayList<?> list);
	public void loadFailed();
}
