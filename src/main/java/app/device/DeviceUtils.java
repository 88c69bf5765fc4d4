/*
 * Reads the device's total RAM in kB once from /proc/meminfo and caches it in a static field. It
 * returns null when the file cannot be read or its first line does not match.
 */
package app.device;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.pf.common.utility.Logger;

public final class DeviceUtils {

    private static Integer cachedTotalMemory;

    public static Integer getTotalMemory() {
        
        Integer cached = cachedTotalMemory;
        
        if (cached != null) {
            return cached;
        }

        try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");) {

            // Only the first line is read; the anchored pattern needs the whole line, so
            // "MemTotal:    3809088 kB" yields 3809088.
            String line = reader.readLine();
            Pattern pattern = Pattern.compile("^MemTotal:\\s+(\\d+)\\s+kB$");
            Matcher m = pattern.matcher(line);

            if (m != null) {
                if (m.find() && m.groupCount() >= 1) {

                    cachedTotalMemory = Integer.parseInt(m.group(1));
                }
            }
        } catch (IOException e) {
            
            Logger.exception("DeviceUtils", "", e);
        }

        // On failure the cache stays null, so the next call reads the file again.
        return cachedTotalMemory;
    }
}
