/*
 * Reads system configuration values from the hrdm_baseconfig entity, with HrdmCacheUtils in front.
 * Each lookup tries the cache first. Only on a miss does it query the enabled record whose number
 * matches, optionally narrowed by configtype. The value found is cached under the key it was
 * looked up by, so the untyped and typed variants keep separate cache entries.
 */
package kd.hdtc.hrdm.business.domain.config.entity.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.config.entity.IInitBaseConfigEntityService;
import kd.hdtc.hrdm.common.util.HrdmCacheUtils;
import kd.hdtc.hrdm.common.util.QFilterUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 初始化基础配置实体服务实现类
 */
public class InitBaseConfigEntityServiceImpl extends AbstractBaseEntityService implements IInitBaseConfigEntityService {

    /**
     * 元数据名称定义
     */
    private static final String ENTITY_NAME = "hrdm_baseconfig";

    public InitBaseConfigEntityServiceImpl() {
        super(ENTITY_NAME);
    }

    @Override
    public String get(String key) {
        // A cached null or empty string counts as a miss, so a configuration stored as empty is
        // read from the database on every call.
        String value = HrdmCacheUtils.get(key, String.class);
        if (HRStringUtils.isNotEmpty(value)) {
            return value;
        }

        DynamicObject dy = queryOne("value, valueenc, useenc", QFilterUtils.getNumberEqFilter(key)
                .and(QFilterUtils.getEnableQFilter()).toArray());
        if (Objects.nonNull(dy)) {
            // When useenc is set, valueenc is returned instead of value, and whichever field was
            // chosen is what gets cached.
            value = dy.getBoolean("useenc") ? dy.getString("valueenc") : dy.getString("value");
            HrdmCacheUtils.put(key, value);
            return value;
        }
        // No matching enabled record yields null and caches nothing, so the next call queries
        // again.
        return null;
    }

    @Override
    public String get(String key, String type) {
        // Typed entries are cached under key#type; for example, number abc with type x uses abc#x,
        // separate from the untyped abc entry.
        String value = HrdmCacheUtils.get(key + "#" + type, String.class);
        if (HRStringUtils.isNotEmpty(value)) {
            return value;
        }
        DynamicObject baseConfigDy = queryOne("value, valueenc, useenc", QFilterUtils.getNumberEqFilter(key)
                .and(QFilterUtils.getEnableQFilter()).and((new QFilter("configtype", "=", type))).toArray());
        if (Objects.nonNull(baseConfigDy)) {
            value = baseConfigDy.getBoolean("useenc") ? baseConfigDy.getString("valueenc")
                    : baseConfigDy.getString("value");
            HrdmCacheUtils.put(key + "#" + type, value);
            return value;
        }
        return null;
    }

}
