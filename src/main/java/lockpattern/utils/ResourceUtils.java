package lockpattern.utils;

import android.content.Context;
import android.util.TypedValue;

public class ResourceUtils {

	private ResourceUtils() {
	}

	/** Resource id that the context's theme gives the attribute, or 0 if it gives none. */
	public static int resolveAttribute(Context context, int attrId) {
		TypedValue typedValue = new TypedValue();
		// resolveRefs is true, so resourceId names the final resource rather than another
		// attribute.
		if (context.getTheme().resolveAttribute(attrId, typedValue, true))
			return typedValue.resourceId;
		return 0;
	}
}
