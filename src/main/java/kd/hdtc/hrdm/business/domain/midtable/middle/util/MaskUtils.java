/*
 * Overwrites chosen attributes of an item map with fixed mask values. Each key in MASK_MAP that
 * the item already has is replaced, except Features, whose entries are merged into the item's own
 * Features map. A mask value written as "{Name}" is read from the item itself, so FieldId takes
 * the item's Id value.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.util;

import com.google.common.collect.Maps;

import java.util.Map;

public class MaskUtils {

    private static final Map<String, Object> MASK_MAP = Maps.newHashMap();

    static {
        MASK_MAP.put("Inherit", false);
        MASK_MAP.put("MustInput", false);
        MASK_MAP.put("FieldId", "{Id}");
        MASK_MAP.put("Hidden", false);
        MASK_MAP.put("DefValue", null);
        MASK_MAP.put("EmptyText", "");
        MASK_MAP.put("Encrypt", false);
        MASK_MAP.put("LockedEmptyTip", "");
        MASK_MAP.put("Suffix", "");
        Map<String, Object> features = Maps.newHashMap();
        features.put("Importable", true);
        MASK_MAP.put("Features", features);
    }

    public static void maskItem(Map<String, Object> itemMap){
        getMaskMap().keySet().forEach(key -> {
            // Keys the item lacks are never added.
            if(itemMap.containsKey(key)){
                if("Features".equals(key)){
                    // The item's Features value must be a mutable map. Importable is set to true,
                    // and the item's other feature entries are kept.
                    Map<String, Object> featuresMap = (Map<String, Object>)itemMap.get(key);
                    Map<String, Object> features = (Map<String, Object>)getMaskInfo("Features", itemMap);
                    featuresMap.putAll(features);
                    return;
                }
                itemMap.put(key, getMaskInfo(key, itemMap));
            }
        });
    }


    private static Object getMaskInfo(String key, Map<String, Object> itemMap){
        Object val = getMaskMap().get(key);
        // 是否是字符串
        if(String.class.isInstance(val)){
            String maskVal = (String)val;
            // 是否是{}的表达式
            if(maskVal.startsWith("{") && maskVal.endsWith("}")){
                String mapKey = maskVal.replace("{", "").replace("}", "");
                return itemMap.get(mapKey);
            }
        }
        return val;
    }


    private static Map<String, Object> getMaskMap(){
        return MASK_MAP;
    }
}
