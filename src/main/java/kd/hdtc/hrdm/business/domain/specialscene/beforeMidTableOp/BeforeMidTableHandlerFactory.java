/*
 * Chooses the handler run on records before they enter a mid table, keyed by business entity
 * number. A fixed map holds fully qualified class names, and the chosen one is instantiated by
 * name through TypesContainer.
 */
package kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 针对一些各种情况的特殊处理根据业务实体处理
 */
public class BeforeMidTableHandlerFactory {

    /**
     * 业务实体编码-处理类映射
     */
    private static final Map<String, String> BIZ_ENTITY_HANDLER_MAP = ImmutableMap.<String, String>builder()
            .put("haos_adminorgdetail", "kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp.impl.HaosAdminOrgDetailBeforeMidTableOpHandle")
            .put("default", "kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp.impl.DefaultBeforeMidTableOpHandler")
            .build();

    public static IBeforeMidTableOpHandler getBeforeMidTableOpHandler(String entityNumber) {
        String handlerClass = BIZ_ENTITY_HANDLER_MAP.get(entityNumber);
        // An unmapped entity number gives null here, which fails this check and falls through to
        // the class under the "default" key, a handler that does nothing.
        if (StringUtils.isNotEmpty(handlerClass)) {
            return TypesContainer.createInstance(handlerClass);
        }
        // 默认处理
        return TypesContainer.createInstance(BIZ_ENTITY_HANDLER_MAP.get("default"));
    }


}
