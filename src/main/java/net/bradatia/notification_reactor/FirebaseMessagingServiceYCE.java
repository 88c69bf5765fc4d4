/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the handler from
 * NotificationReactor.getHandler(), tagged with PushProvider.FIREBASE. Each incoming RemoteMessage
 * is wrapped in FirebaseNotification, which reads fields such as text, title, link and silent flag
 * from the message's string data map under fixed keys. Refreshed registration tokens are handed
 * over through a TokenSupplier that returns the token captured when the callback ran.
 */
package net.bradatia.notification_reactor;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingServiceYCE extends FirebaseMessagingService {

  public FirebaseMessagingServiceYCE() {
  }

  /**
   * Keeps its own reference to the RemoteMessage besides passing it to the superclass, so the
   * getters here read its data map directly and getPayload returns that same object.
   */
  public static class FirebaseNotification extends PfFirebaseMessagingService.FirebaseNotificationData {
    private final RemoteMessage message;

    FirebaseNotification(RemoteMessage message) {
      super(message);
      this.message = message;
    }

    private boolean hasMessage() { return message != null && message.getData() != null; }

    @Override
    public String getMessage() {
      return getDataOrDefault("Msg", "");
    }

    /**
     * An empty or absent Link value yields null rather than an empty Uri. Any other text goes to
     * Uri.parse as it is.
     */
    public Uri getLink() {
      String str = getDataOrDefault("Link", "");
      if (!TextUtils.isEmpty(str)) {
        return Uri.parse(str);
      }
      return null;
    }

    /**
     * The default is used only when the message or its data map is null. Otherwise the map's value
     * for the key is returned as it is.
     */
    private String getDataOrDefault(String key, String defaultVal) {
      return hasMessage() ? message.getData().get(key) : defaultVal;
    }

    @Override
    public Object getPayload() {
      return message;
    }

    @Override
    public String getMessageId() {
      // A null message gives an empty id.
      return message != null ? message.getMessageId() : "";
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

    public Map<String, String> getData() {
      return message.getData();
    }

    public String getIcon() {
      return getDataOrDefault("icon", "");
    }

    /**
     * Only "true" in any letter case makes this true, since that is what Boolean.parseBoolean
     * accepts. Values such as "yes" or "1" give false.
     */
    public boolean isSilent() {
      boolean ret = false;
      try {
        ret = Boolean.parseBoolean(getDataOrDefault("IsSilent", "false"));
      } catch (Throwable t) {
      }
      return ret;
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    FirebaseNotification notification = new FirebaseNotification(remoteMessage);
    Log.d("FirebaseMsgService", "onMessageReceived: " + remoteMessage.getData());

    NotificationReactor.getHandler().handleMessage(PushProvider.FIREBASE, this, notification);
  }

  @Override
  public void onNewToken(final String token) {
    Log.d("FirebaseMsgService", "onNewToken: " + token);
    // The anonymous supplier captures the final token parameter, so each get() call returns the
    // token from this callback.
    NotificationReactor.getHandler().onTokenUpdated(PushProvider.FIREBASE, new NotificationReactor.TokenSupplier() {
      @Override
      public String get() {
        return token;
      }
    });
  }
}
