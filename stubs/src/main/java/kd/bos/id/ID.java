// Stand-in for the platform API.
package kd.bos.id;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong();

    // 12 base-36 characters from a value that grows with the clock (millis << 20), so ids stay
    // unique within a process and across later runs.
    public static String genStringId() {
        long floor = (System.currentTimeMillis() << 20) | ThreadLocalRandom.current().nextInt(1 << 10);
        long value = LAST.updateAndGet(last -> Math.max(last + 1, floor));
        String text = Long.toString(value, 36).toUpperCase(Locale.ROOT);
        return "000000000000".substring(Math.min(12, text.length())) + text;
    }
}
