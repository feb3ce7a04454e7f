/*
 * Base for pre-mid-table handlers that adds a field-presence check: subclasses name the fields
 * they require through getCheckFields, and checkFields reports whether the records' entity type
 * has them all.
 */
package kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp.impl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp.IBeforeMidTableOpHandler;

/** 入中间表前特殊逻辑处理抽象类
 *
 */
public abstract class AbstractBeforeMidTableOpHandler implements IBeforeMidTableOpHandler{

    /**
     * 检查字段是否存在
     * @param midDyns 动态对象
     * @return true-存在，false-不存在
     */
    protected Boolean checkFields(DynamicObject[] midDyns){
        // 检查字段是否存在
        Set<String> checkFieldSet = getCheckFields();
        // With no required fields the check passes without reading the array.
        if (CollectionUtils.isEmpty(checkFieldSet)){
            return true;
        }
        // Only the first record's type is inspected, so the array must be non-empty and its
        // records are taken to share one entity type.
        Set<String> propertyNameSet = midDyns[0].getDataEntityType().getProperties().stream()
                .map(IMetadata::getName).collect(Collectors.toSet());
        return propertyNameSet.containsAll(checkFieldSet);
    }


    /**
     * 检查字段
     * @return 字段
     */
    protected abstract Set<String> getCheckFields();

}
