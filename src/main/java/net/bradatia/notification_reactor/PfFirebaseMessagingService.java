package net.bradatia.notification_reactor;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * This class is a interceptor for Firebase FCM.<br>
 * By this class, your application can handle FCM messages and update FCM token via {@link NotificationReactor}.<br>
 * This class is a FirebaseMessagingService, you can use this class in your own AndroidManifiest.xml.
 */
public class PfFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Interceptor for {@link FirebaseMessagingService#onMessageReceived(RemoteMessage)}.<br>
     * This method pass a received FCM message to {@link NotificationReactor}.
     * @param remoteMessage FCM message
     * @see NotificationReactor
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        // Wraps the message before dispatch. The handler's boolean result is not used here.
        FirebaseNotificationData messageData = new FirebaseNotificationData(remoteMessage);

        Log.d("FirebaseMsgService", "onMessageReceived: " + remoteMessage.getData());

        NotificationReactor.getHandler().handleMessage(PushProvider.FIREBASE, this, messageData);
    }

    /**
     * Interceptor for {@link FirebaseMessagingService#onNewToken(String)}.<br>
     * This method pass an updated FCM token to the handler of {@link NotificationReactor}.
     * @param token new FCM token
     */
    @Override
    public void onNewToken(@NonNull final String token) {
        Log.d("FirebaseMsgService", "onNewToken");

        // The token is wrapped in a supplier so handlers receive it through the same interface
        // that PushProvider uses.
        NotificationReactor.TokenSupplier tokenSupplier = new NotificationReactor.TokenSupplier.AbstractTokenSupplier() {
            @Override
            public String get() {
                return token;
            }
        };

        NotificationReactor.getHandler().onTokenUpdated(PushProvider.FIREBASE, tokenSupplier);
    }

    public static class FirebaseNotificationData extends NotificationData {

        private final RemoteMessage payload;

        FirebaseNotificationData(RemoteMessage payload) {
            this.payload = payload;
        }

        /**
         * A message counts as present only when both the payload and its data map are non-null.
         */
        private boolean hasMessage() {

            if (payload == null) {
                return false;
            }

            return payload.getData() != null;
        }

        public Uri getLink() {
            String value = this.getDataOrDefault("Link", "");
            // A null value and an empty value both give null, not an empty Uri.
            return !TextUtils.isEmpty(value) ?  Uri.parse(value) : null;
        }

        /**
         * The default applies only when there is no message. Otherwise the map's value is returned
         * as is, which is null for a missing key.
         */
        private String getDataOrDefault(String key, String string) {

            if (hasMessage()) {

                return payload.getData().get(key);
            }

            return string;
        }

        /**
         * @see RemoteMessage#getData()
         */
        @Override
        public Object getPayload() {

            return payload;
        }

        /** Dataペイロード: {"Msg":"..."} */
        @SuppressWarnings("JavaDoc")
        @Override
        public String getMessage() {

            return getDataOrDefault("Msg", "");
        }

        @Override
        public String getMessageId() {

            // A null payload gives an empty id, not null.
            if (payload != null) {
                return payload.getMessageId();
            }

            return "";
        }

        @Override
        public String getInstanceId() {
            return getDataOrDefault("iid", "");
        }

        @Override
        public String getNotificationId() {
            return getDataOrDefault("Nid", "");
        }

        @Override
        public String getTickerText() {
            return getDataOrDefault("TickerText", "");
        }

        @Override
        public String getTitle() {

            return getDataOrDefault("Title", "");
        }

        /**
         * Reads the payload without the hasMessage check, so it requires a non-null payload.
         */
        public Map<String, String> getData() {
            return payload.getData();
        }

        public String getIcon() {
            return getDataOrDefault("icon", "");
        }

        public boolean isSilent() {
            try {
                // parseBoolean gives true only for "true" in any letter case; null and any other
                // text give false.
                return Boolean.parseBoolean(getDataOrDefault("IsSilent", "false"));
            } catch(Throwable t) {
                return false;
            }
        }
    }
}
