/*
 * Lists the push services. NotificationReactor.initialize calls register on each of them. For
 * FIREBASE, register asks Firebase Messaging asynchronously for the current registration token and
 * passes it to the handler set on NotificationReactor. That is the same handler call the messaging
 * service makes when a token is refreshed.
 */
package net.bradatia.notification_reactor;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import push.PushProviderApi;

public enum PushProvider implements PushProviderApi {

    FIREBASE {

        @Override
        public void register(@NonNull Context context) {
            // The listener runs later, when the token task completes, not inside register.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    // On failure only a warning is logged; the handler is not told, so no token
                    // update is delivered for this attempt.
                    if (!task.isSuccessful()) {
                        Log.w("PfPushProviders", "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    final String token = task.getResult();
                    Log.d("PfPushProviders", "onSuccess");
                    // Wraps the captured token in a supplier that always returns that same value.
                    NotificationReactor.TokenSupplier tokenSupplier = new NotificationReactor.TokenSupplier.AbstractTokenSupplier() {
                        @Override
                        public String get() {
                            return token;
                        }
                    };

                    // The handler is looked up when the task completes, so it is the one set at
                    // that time; if none was ever set, the no-op handler ignores the token.
                    NotificationReactor.getHandler().onTokenUpdated(FIREBASE, tokenSupplier);
                }
            });
        }
    };
}
