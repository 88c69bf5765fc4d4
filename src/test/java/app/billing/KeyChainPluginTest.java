/*
 * Tests the key chain channel, which keeps purchase receipt ids per feature and per server in
 * SharedPreferences. Ids set through setICloudId come back bare from getICloudIds and with a [ts]
 * stamp from the two receipt-id methods. A single pending item can be set, read and deleted. The
 * second test seeds the preferences before the host starts, to check that ids under the Flutter
 * preferences key are merged in and that key is removed.
 */
package app.billing;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Dart;
import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class KeyChainPluginTest {
    private static final String CHANNEL = "plugins.yce/keyChainService";

    /**
     * isTestServer is a Boolean so that a null can be sent, which the plugin refuses with an
     * error.
     */
    private static Map<String, Object> args(String feature, Boolean isTestServer, String id) {
        return Dart.args("feature", feature, "isTestServer", isTestServer, "id", id);
    }

    /**
     * Opens the application's private preferences file of the given name, so a test can seed or
     * inspect it.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void keepsReceiptIdsAndThePendingItem() {
        Dart dart = Dart.start();
        Map<String, Object> avatar = args("aiAvatar", true, null);
        // Setting an id replies null, and ids keep the order in which they were added.
        assertNull(dart.success(CHANNEL, "setICloudId", args("aiAvatar", true, "A1")));
        dart.success(CHANNEL, "setICloudId", args("aiAvatar", true, "B2"));
        assertEquals(asList("A1", "B2"), dart.success(CHANNEL, "getICloudIds", avatar));
        List<String> keyChain = dart.success(CHANNEL, "getiCloudReceiptId", avatar);
        assertEquals(keyChain, dart.success(CHANNEL, "getKeychainReceiptId", avatar));
        // Each stamped entry is the id, the literal [ts] and a run of digits; a regex is used
        // because the stamp varies.
        assertTrue(keyChain.toString(), keyChain.get(0).matches("A1\\[ts]\\d+") && keyChain.get(1).matches("B2\\[ts]\\d+"));
        dart.success(CHANNEL, "deleteICloudId", args("aiAvatar", true, "A1"));
        assertEquals(asList("B2"), dart.success(CHANNEL, "getICloudIds", avatar));

        assertEquals(true, dart.success(CHANNEL, "setPendingItem", args("aiAvatar", true, "P1")));
        assertEquals("P1", dart.success(CHANNEL, "getPendingItem", avatar));
        assertEquals(true, dart.success(CHANNEL, "deletePendingItem", avatar));
        // After deletion the pending item reads as an empty string rather than null.
        assertEquals("", dart.success(CHANNEL, "getPendingItem", avatar));

        DartMessenger.Reply reply = dart.call(CHANNEL, "setICloudId", args("aiAvatar", null, "C3"));
        assertEquals(DartMessenger.Reply.ERROR, reply.kind());
        // The message is checked word for word.
        assertEquals("isTestServer can't not be null", reply.message());
    }

    @Test
    public void mergesFlutterIdsOrdersByStampAndKeepsServersApart() {
        // Seeded before the host starts: the Flutter list holds Z9 and A1 at stamps 5 and 9, and
        // the beta key holds A1 and M5 at stamps 11 and 7.
        prefs("FlutterSharedPreferences").edit().putString("aiHeadshotICloudIds", "Z9[ts]5,A1[ts]9")
                .putString("YCE_AiHeadshot_Beta_IAP_ID", "A1[ts]11,M5[ts]7").commit();
        Dart dart = Dart.start();
        Map<String, Object> headshot = args("aiHeadShot", true, null);
        // aiHeadShotYCA shares the key chain list, so it sees the merged ids.
        assertEquals(asList("Z9[ts]5", "A1[ts]9"), dart.success(CHANNEL, "getiCloudReceiptId", args("aiHeadShotYCA", true, null)));
        assertEquals(false, prefs("FlutterSharedPreferences").contains("aiHeadshotICloudIds"));
        // Of A1 the oldest stamp stays.
        assertEquals(asList("Z9", "M5", "A1"), dart.success(CHANNEL, "getICloudIds", headshot));
        // The list for the non-test server is empty, so the seeded ids belong only to the test
        // server.
        assertEquals(asList(), dart.success(CHANNEL, "getKeychainReceiptId", args("aiHeadShot", false, null)));
        assertEquals(DartMessenger.Reply.ERROR, dart.call(CHANNEL, "getICloudIds", args("noSuchFeature", true, null)).kind());
    }
}
