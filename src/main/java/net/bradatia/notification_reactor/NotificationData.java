/*
 * The fields of a received push message that a NotificationHandler reads; each push service's
 * message type fills them from its own payload.
 */
package net.bradatia.notification_reactor;

public abstract class NotificationData implements NotificationReactor.MessagePayload {

    public abstract String getMessage();

    public abstract String getMessageId();

    public abstract String getInstanceId();

    public abstract String getNotificationId();

    public abstract String getTickerText();

    public abstract String getTitle();
}
