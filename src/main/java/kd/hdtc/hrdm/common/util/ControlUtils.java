/*
 * Helpers for form controls: the option values of a combo field.
 */
package kd.hdtc.hrdm.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * 控件工具类
 */
public class ControlUtils {

    private ControlUtils() {
    }

    /**
     * 下拉（含多选下拉）字段的选项值；empty for any other property.
     */
    public static Set<String> getComboValueSet(IDataEntityProperty comboProp) {
        Set<String> valueSet = new LinkedHashSet<>();
        if (!(comboProp instanceof ComboProp)) {
            return valueSet;
        }
        for (ValueMapItem item : ((ComboProp) comboProp).getComboItems()) {
            valueSet.add(item.getValue());
        }
        return valueSet;
    }
}
