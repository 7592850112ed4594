/*
 * Shows msg as a long toast; the "" prefix turns null into "null".
 */
package calculator.applock;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils {
    public static void show(Activity activity, String msg) {
        Toast.makeText(activity, "" + msg, Toast.LENGTH_LONG).show();
    }
}
