/*
 * The app's push handler, handed to NotificationReactor by Globals: posts each message that is not
 * silent as a notification (title, message, ticker; a tap opens its link, or the app when it has
 * none) on the channel that NotificationChannelSpec.DEFAULT describes, and logs each new token.
 */
package com.renvivel.yce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import app.device.NotificationChannelSpec;
import com.pf.common.utility.Logger;
import net.bradatia.notification_reactor.NotificationReactor;
import net.bradatia.notification_reactor.PfFirebaseMessagingService.FirebaseNotificationData;
import push.PushProviderApi;

public class PushNotificationHandler implements NotificationReactor.NotificationHandler {
    private static final String TAG = "PushNotificationHandler";

    @Override
    public boolean handleMessage(@NonNull PushProviderApi provider, Context context, FirebaseNotificationData payload) {
        // A silent message is only logged and gets false; true comes back only once a notification
        // has been posted.
        if (payload.isSilent()) {
            Logger.d(TAG, "silent message " + payload.getMessageId() + " from " + provider);
            return false;
        }
        NotificationChannelSpec spec = NotificationChannelSpec.DEFAULT;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android 8.0 (O). channelName serves as both id and visible name,
            // and creating an existing channel again on each message keeps the user's settings for
            // it.
            manager.createNotificationChannel(new NotificationChannel(spec.channelName, spec.channelName, spec.importance));
            builder = new Notification.Builder(context, spec.channelName);
        } else {
            // Before O there are no channels, so the spec's priority goes on each notification
            // instead.
            builder = new Notification.Builder(context).setPriority(spec.priority);
        }
        Uri link = payload.getLink();
        // A link opens in whatever app handles ACTION_VIEW for it; without one the tap starts
        // MainActivity.
        Intent open = link != null ? new Intent(Intent.ACTION_VIEW, link) : new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes messages with equal open intents, such as
        // two without a link, share one PendingIntent. FLAG_IMMUTABLE is required from Android 12.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(payload.getTitle())
                .setContentText(payload.getMessage())
                .setTicker(payload.getTickerText())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The message's notification id is the tag and 0 the number, so a later message with the
        // same id replaces the shown notification.
        manager.notify(payload.getNotificationId(), 0, builder.build());
        return true;
    }

    @Override
    public void onTokenUpdated(@NonNull PushProviderApi provider, NotificationReactor.TokenSupplier tokenSupplier) {
        // The token is read from the supplier only here, as the log line is built.
        Logger.d(TAG, "new " + provider + " token: " + tokenSupplier.get());
    }
}
