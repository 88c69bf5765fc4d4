/*
 * Fixed notification channel settings, one constant per channel, pairing a channel name with an
 * importance from ChannelImportance and a priority number; marked for API level 26.
 */
package app.device;

import android.annotation.TargetApi;
import android.os.Build;

import notification.ChannelImportance;

@TargetApi(Build.VERSION_CODES.O)
public enum NotificationChannelSpec {

    DEFAULT("Channel_Default", ChannelImportance.DEFAULT, 3);

    public final String channelName;
    public final int importance;
    public final int priority;

    NotificationChannelSpec(String channelName, int importance, int priority) {
        this.channelName = channelName;
        this.importance = importance;
        this.priority = priority;
    }
}
