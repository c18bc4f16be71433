package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Local times of the camera records ("yyyy-MM-dd HH:mm:ss") to and from epoch milliseconds.
 */
public final class TimeUtil {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private TimeUtil() {
    }

    /** Epoch ms of a record time; 0 when the text is not one. */
    public static long parse(String time) {
        try {
            // A new format for each call, because SimpleDateFormat is not thread-safe. The
            // device's default time zone applies.
            return new SimpleDateFormat(PATTERN, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String format(long millis) {
        // On a UTC device, 0 gives "1970-01-01 00:00:00".
        return new SimpleDateFormat(PATTERN, Locale.US).format(millis);
    }
}
