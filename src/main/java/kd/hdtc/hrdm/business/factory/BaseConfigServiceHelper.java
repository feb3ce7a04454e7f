/*
 * Reads a system setting from hrdm_baseconfig by key, checking the cache first and filling it
 * after a database hit.
 */
package kd.hdtc.hrdm.business.factory;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.common.util.HrdmCacheUtils;
import kd.hdtc.hrdm.common.util.QFilterUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/** 系统配置查询工具类
 *
 */
public class BaseConfigServiceHelper {
    // 系统配置查询服务
    private static HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrdm_baseconfig");
    // 根据key查询配置，优先读取缓存
    public static String get(String key){
        String value = HrdmCacheUtils.get(key, String.class);
        if (HRStringUtils.isNotEmpty(value)){
            return value;
        }
        DynamicObject dy = serviceHelper.queryOne("value, valueenc, useenc", QFilterUtils.getNumberEqFilter(key).and(QFilterUtils.getEnableQFilter()).toArray());
        if (Objects.nonNull(dy)){
            // With useenc set, valueenc is returned instead of value. A missing or disabled row
            // returns null and is not cached, so the next call queries again.
            value = dy.getBoolean("useenc")?dy.getString("valueenc"):dy.getString("value");
            HrdmCacheUtils.put(key, value);
            return value;
        } else {
            return null;
        }
    }
}
