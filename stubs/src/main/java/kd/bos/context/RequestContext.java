// Stand-in for the platform API.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long currUserId;
    private final Lang lang;
    private final String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    public RequestContext(long currUserId, Lang lang) {
        this.currUserId = currUserId;
        this.lang = lang;
    }

    // Never null: without a context on this thread, one is built from the settings.
    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context : createDefault();
    }

    // null clears the thread's context.
    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    private static RequestContext createDefault() {
        long userId = Long.parseLong(System.getProperty("hrdm.user.id", "1").trim());
        return new RequestContext(userId, Lang.from(System.getProperty("hrdm.lang", "zh_CN")));
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang;
    }
}
