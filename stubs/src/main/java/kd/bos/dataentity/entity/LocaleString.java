// Stand-in for the platform API.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

/** Texts by locale code ("zh_CN", ...); the current locale comes from the request context. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().toString());
        if (value == null) {
            value = get("zh_CN");
        }
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
