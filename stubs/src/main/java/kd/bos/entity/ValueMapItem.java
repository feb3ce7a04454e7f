// Stand-in for the platform API.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One option of a combo field. */
public class ValueMapItem {

    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
