/*
 * Declares what an import handler offers callers. handleData takes a batch of records, an
 * operation enum and a history version, and returns a map of results. The lookup methods return
 * lists of records grouped by a string key, for basic-data fields, existing business data and its
 * latest effective version. getEntityOnlyKeySet returns the ordered set of fields that identify a
 * record.
 */
package kd.hdtc.hrdm.business.service.middyctranhandle;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.common.enums.OperateEnum;

public interface IInitMidOpHandle {

    /**
     * 处理数据
     * @param records 记录
     * @param operateEnum 业务操作枚举
     * @param importHisVersion 导入的历史版本号
     */
    Map<String, Object> handleData(DynamicObject[] records,OperateEnum operateEnum,String importHisVersion);

    /**
     * 加载基础资料字段
     * @param records 当前数据包
     */
    Map<String, List<DynamicObject>> getBaseDataInfoMap(DynamicObject[] records);

    /**
     * 查询历史业务数据
     * @param records 当前数据包
     */
    Map<String, List<DynamicObject>> queryExsitBizData(DynamicObject[] records);

    /**
     * 查询最高版本时间维度的生效历史业务数据
     * @param records 当前数据包
     */
    Map<String, List<DynamicObject>> queryExsitBizDataForDataComparison(DynamicObject[] records);

    /**
     * 实体唯一标识字段集合
     */
    LinkedHashSet<String> getEntityOnlyKeySet();

}
