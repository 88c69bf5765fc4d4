/*
 * Importance levels of notification channels, as NotificationManager numbers them.
 */
package notification;

import android.app.NotificationManager;

public final class ChannelImportance {
    public static final int DEFAULT = NotificationManager.IMPORTANCE_DEFAULT;

    private ChannelImportance() {
    }
}
