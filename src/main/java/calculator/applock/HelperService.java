package calculator.applock;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.calculator.Cadenas.R;

/**
 * Takes MyAppLockService's foreground notification away: this service goes to the foreground
 * under the same notification id and leaves it again at once, which removes the notification
 * while MyAppLockService stays in the foreground.
 */
public class HelperService extends Service {

    /**
     * Only useful after the given service has called startForeground with
     * MyAppLockService.NOTIFICATION_ID, since that id is the one reused here.
     */
    public static void removeNotification(Service service) {
        service.startService(new Intent(service, HelperService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_transparent)
                .setContentTitle(getString(R.string.app_name))
                .build();
        startForeground(MyAppLockService.NOTIFICATION_ID, n);
        // true removes the notification that carries the shared id.
        stopForeground(true);
        stopSelf();
        // If this service is killed it is not restarted; it has nothing left to do.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
