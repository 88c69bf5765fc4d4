/*
 * The host's part: launches MainActivity under Robolectric and plays the Dart side from a calls
 * file (-Dcalls=FILE), one step a line, printing each reply and each call or event that comes back
 * from the native side. Steps:
 *   call CHANNEL METHOD [JSON]     a method call; a JSON string "bytes:PATH" is that file's bytes
 *   view TYPE ID [JSON]            creates a platform view of a registered type
 *   listen CHANNEL [JSON]          listens on an event channel
 *   decoder MIME                   installs a video decoder, as a device has
 *   video URI MIME WIDTH HEIGHT    gives the media framework a video item's track
 *   videofile PATH W H FPS FRAMES  gives the media framework a small video file (Dart.addVideoFile)
 *   wait MS                        runs the main looper for a while
 *   cachefile PATH                 prints the size of a file in the app's cache folder
 * A byte[] reply is written to a file under target/host-out, whose path and size are printed.
 */
package host;

import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartMessenger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DartHost {
    private final File out = new File("target/host-out");
    private final Map<String, DartMessenger.Events> streams = new HashMap<>();
    private int seenCalls;
    private int replies;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("Give the calls file as -Dcalls=FILE");
        }
        out.mkdirs();
        Dart dart = Dart.start();
        for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] p = line.split("\\s+", 4);
            switch (p[0]) {
                case "call":
                    print(dart.call(p[1], p[2], p.length > 3 ? parse(p[3]) : null));
                    break;
                case "view":
                    dart.engine.getPlatformViewRegistry().createView(dart.activity, p[1], Integer.parseInt(p[2]),
                            p.length > 3 ? parse(p[3]) : null);
                    System.out.println("< view " + p[1] + " " + p[2] + " created");
                    break;
                case "listen":
                    streams.put(p[1], dart.messenger.listen(p[1], p.length > 2 ? parse(line.split("\\s+", 3)[2]) : null));
                    System.out.println("< listening on " + p[1]);
                    break;
                case "decoder":
                    Dart.addDecoder(p[1]);
                    break;
                case "video":
                    String[] v = line.split("\\s+");
                    Dart.addVideoTrack(Uri.parse(v[1]), v[2], Integer.parseInt(v[3]), Integer.parseInt(v[4]));
                    break;
                case "videofile":
                    String[] f = line.split("\\s+");
                    Dart.addVideoFile(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
                    break;
                case "cachefile":
                    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), p[1]);
                    System.out.println("< " + file + (file.exists() ? " (" + file.length() + " bytes)" : " missing"));
                    break;
                case "wait":
                    Dart.await(() -> false, Long.parseLong(p[1]));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + line);
            }
            printFromNative(dart);
        }
    }

    private void print(DartMessenger.Reply reply) throws Exception {
        if (!reply.isDone()) {
            System.out.println("< no reply within " + Dart.TIMEOUT_MS + " ms");
        } else if (DartMessenger.Reply.SUCCESS.equals(reply.kind())) {
            System.out.println("< success " + describe(reply.value()));
        } else {
            System.out.println("< " + reply);
        }
    }

    private String describe(Object value) throws Exception {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            File file = new File(out, "reply-" + (++replies) + ".bin");
            Files.write(file.toPath(), bytes);
            return "bytes " + file.getPath() + " (" + bytes.length + " bytes)";
        } else if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(describe(item));
            }
            return items.toString();
        } else if (value instanceof Map) {
            Map<Object, String> items = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                items.put(e.getKey(), describe(e.getValue()));
            }
            return items.toString();
        }
        return String.valueOf(value);
    }

    private void printFromNative(Dart dart) throws Exception {
        List<DartMessenger.Message> calls = dart.messenger.callsToDart;
        synchronized (calls) {
            for (; seenCalls < calls.size(); seenCalls++) {
                DartMessenger.Message m = calls.get(seenCalls);
                System.out.println("< to Dart: " + m.channel + " " + m.method + " " + describe(m.arguments));
            }
        }
        for (Map.Entry<String, DartMessenger.Events> e : streams.entrySet()) {
            synchronized (e.getValue().values) {
                for (Object event : e.getValue().values) {
                    System.out.println("< event " + e.getKey() + ": " + describe(event));
                }
                e.getValue().values.clear();
            }
        }
    }

    /** JSON as the standard codec hands it to Java: maps, lists, Integer or Long, Double, String. */
    static Object parse(String json) throws Exception {
        return convert(new JSONTokener(json).nextValue());
    }

    private static Object convert(Object v) throws Exception {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) v;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, convert(o.get(k)));
            }
            return map;
        } else if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                list.add(convert(a.get(i)));
            }
            return list;
        } else if (v == JSONObject.NULL) {
            return null;
        } else if (v instanceof String && ((String) v).startsWith("bytes:")) {
            return Files.readAllBytes(new File(((String) v).substring(6)).toPath());
        } else if (v instanceof Long && (Long) v == ((Long) v).intValue()) {
            return ((Long) v).intValue();
        }
        return v;
    }
}
