package net.bradatia.notification_reactor;

import android.content.Context;

import androidx.annotation.NonNull;

import push.PushProviderApi;

/**
 * A static class for FCM.
 */
public final class NotificationReactor {

    /**
     * Starts as NO_OP, so messages and token updates that arrive before initialize are ignored
     * instead of hitting a null handler.
     */
    private static NotificationHandler handler = NotificationHandler.NO_OP;

    /**
     * This method setup Firebase and {@link NotificationHandler}.
     * @param context application context
     * @param handler handler of FCM
     */
    public static void initialize(@NonNull Context context, NotificationHandler handler) {

        // A null handler keeps the current one, so passing null never clears a handler set
        // earlier.
        if (handler != null) {
            NotificationReactor.handler = handler;
        }

        // Providers register on every call, so a second initialize requests tokens again.
        for (PushProvider provider : PushProvider.values()) {

            provider.register(context);
        }
    }

    /**
     * Package-private: only the messaging service and the providers in this package dispatch
     * through it.
     */
    static NotificationHandler getHandler() {
        return handler;
    }

    /**
     * Handler class of NotificationReactor.<br>
     * Override this interface and pass it to {@link NotificationReactor#initialize(Context, NotificationHandler)}.<br>
     * If you want to use several implementations, you can use {@link CompositeNotificationHandler}.
     */
    public interface NotificationHandler {

        NotificationHandler NO_OP = new NoOpNotificationHandler();

        /**
         * This method processes any messages sent to this device.<br>
         * It is called on every incoming message in your application.
         * @param provider the push provider that delivered the message
         * @param context application context
         * @param payload received message data
         * @return true, if this message is correctly handled
         */
        boolean handleMessage(@NonNull PushProviderApi provider, Context context, PfFirebaseMessagingService.FirebaseNotificationData payload);

        /**
         * This method processes the update of FCM token.
         * @param provider the push provider whose token was updated
         * @param tokenSupplier supplier of the new token
         */
        void onTokenUpdated(@NonNull PushProviderApi provider, TokenSupplier tokenSupplier);

        @SuppressWarnings("JavaDoc")
        class NoOpNotificationHandler implements NotificationHandler {

            @Override
            public boolean handleMessage(@NonNull PushProviderApi provider, Context context, PfFirebaseMessagingService.FirebaseNotificationData payload) {
                // Reports every message as unhandled and ignores token updates.
                return false;
            }

            @Override
            public void onTokenUpdated(@NonNull PushProviderApi provider, TokenSupplier tokenSupplier) {
            }
        }

        /**
         * A composite {@link NotificationHandler} for {@link NotificationReactor}.<br>
         * If you want to use multiple implementations, you can use these composite class as following example codes.
         * <pre>
         * <code>
         *     public static void initialize(Context context) {
         *          NotificationReactor.initialize(context, new CompositeNotificationHandler(
         *              Arrays.asList(
         *                  new FirstAppNotificationHandler(),
         *                  new SecondAppNotificationHandler()
         *              )
         *          ));
         *     }
         * </code>
         * </pre>
         */
        class CompositeNotificationHandler implements NotificationHandler {
            private final Iterable<NotificationHandler> handlers;

            /**
             * @param handlers implementations of {@link NotificationHandler}
             */
            public CompositeNotificationHandler(Iterable<NotificationHandler> handlers) {

                // The iterable is stored, not copied, so later changes to it change who receives
                // dispatches.
                this.handlers = handlers;
            }

            /**
             * This method passes received FCM message to the composited {@link NotificationHandler}s in order
             * and returns true as soon as one of them handles it.
             * @param provider the push provider that delivered the message
             * @param context application context
             * @param payload received message data
             * @return true, if this message is correctly handled
             */
            @Override
            public boolean handleMessage(@NonNull PushProviderApi provider, Context context, PfFirebaseMessagingService.FirebaseNotificationData payload) {

                // Handlers are tried in iteration order, and the first one returning true stops
                // the rest. An empty iterable returns false.
                for (NotificationHandler item : handlers) {

                    if (item.handleMessage(provider, context, payload)) {

                        return true;
                    }
                }

                return false;
            }

            /**
             * This method passes updated FCM token to all of composited {@link NotificationHandler}.
             * @param provider the push provider whose token was updated
             * @param tokenSupplier supplier of the new token
             */
            @Override
            public void onTokenUpdated(@NonNull PushProviderApi provider, TokenSupplier tokenSupplier) {

                // Every handler gets the token whatever the others return. An exception from one
                // handler stops the loop before the remaining handlers.
                for (NotificationHandler item : handlers) {

                    item.onTokenUpdated(provider, tokenSupplier);
                }
            }
        }
    }

    /**
     * This class is data provider class of {@link NotificationReactor}.
     */
    public interface MessagePayload {

        /**
         * Accessor of payload object.<br>
         * @return raw payload
         */
        Object getPayload();
    }

    /**
     *  FCM token supplier for {@link NotificationHandler}.
     */
    public interface TokenSupplier {

        /**
         * Accessor of FCM token.
         */
        String get();

        abstract class AbstractTokenSupplier implements TokenSupplier {
        }
    }
}
