/*
 * Builds PfFirebaseMessagingService with Robolectric and starts it with messaging intents. The
 * first test delivers a normal message and a silent one, then checks that only the normal one is
 * posted, with its title, text, ticker, channel and a view intent for its link. The second test
 * checks that the push handler logs both the token fetched at app start and a new token handed to
 * the service.
 */
package net.bradatia.notification_reactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PfFirebaseMessagingServiceTest {

    private static void deliver(Intent intent) {
        // create then startCommand runs the service as for one delivered intent, with flags 0 and
        // start id 1.
        Robolectric.buildService(PfFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Pairs keys and values in turn into string extras; for example message("Nid", "7") adds the
     * extra Nid with the value "7".
     */
    private static Intent message(String... keysAndValues) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    /**
     * Matches the exact log line under the PushNotificationHandler tag, so both token checks
     * depend on that message text.
     */
    private static boolean tokenLogged(String token) {
        return ShadowLog.getLogsForTag("PushNotificationHandler").stream()
                .anyMatch(item -> item.msg.equals("new FIREBASE token: " + token));
    }

    @Test
    public void aMessagePostsItsNotificationAndASilentOneNone() {
        deliver(message("Nid", "7", "Title", "Sale", "Msg", "Half off", "TickerText", "New sale",
                "Link", "https://example.com/sale"));
        deliver(message("Nid", "8", "Title", "Quiet", "IsSilent", "TRUE"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        ShadowNotificationManager shadow = shadowOf(manager);
        // Only one notification is present, because the message with IsSilent TRUE posts nothing.
        assertEquals(1, shadow.size());
        // The posted notification carries the Nid value "7" as its tag and 0 as its id.
        Notification posted = shadow.getNotification("7", 0);
        assertEquals("Sale", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half off", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New sale", posted.tickerText.toString());
        assertEquals("Channel_Default", posted.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("Channel_Default").getImportance());
        // The content intent's saved Intent shows where a tap leads: ACTION_VIEW on the message's
        // Link URL.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/sale", open.getDataString());
    }

    @Test
    public void theFetchedTokenAndANewOneReachTheHandler() {
        // The app's start fetched this install's token through PushProvider.
        shadowOf(Looper.getMainLooper()).idle();
        // getResult expects the token task to have completed by now.
        assertTrue(tokenLogged(FirebaseMessaging.getInstance().getToken().getResult()));
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-2"));
        assertTrue(tokenLogged("token-2"));
    }
}
