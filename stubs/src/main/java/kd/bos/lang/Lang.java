// Stand-in for the platform API.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    // Unknown codes fall back to zh_CN.
    public static Lang from(String code) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(code == null ? "" : code.trim())) {
                return lang;
            }
        }
        return zh_CN;
    }
}
