/*
 * A push service that the app registers with: NotificationReactor.initialize registers each one,
 * and messages and tokens are handed on with the provider they came from.
 */
package push;

import android.content.Context;

import androidx.annotation.NonNull;

public interface PushProviderApi {
    void register(@NonNull Context context);
}
