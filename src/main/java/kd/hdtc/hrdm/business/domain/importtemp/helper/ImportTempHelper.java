/*
 * Derives the usable business key fields of an intermediate table from a pipe-separated key
 * string. It drops bsed when the entity has a history model config and keeps only names that are
 * head properties of the entity.
 */
package kd.hdtc.hrdm.business.domain.importtemp.helper;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * 导入模板域关键字处理
 */
public class ImportTempHelper {

    /**
     * 截取获取的key.同时获取中间表主实体的表头信息，和getBusinessKeySet求交集
     *
     * @param entityCode 中间表实体号
     * @param businessKey 业务实体的业务键(无交集，则置空处理)
     */
    public static Set<String> getBusinessKeySet(String entityCode, String businessKey) {
        // Example: number| bsed ||name splits to number, bsed and name; each piece is trimmed and
        // empty pieces are dropped.
        Set<String> entityOnlyKeySet = Splitter.on("|").trimResults().omitEmptyStrings()
                .splitToStream(businessKey).collect(Collectors.toSet());
        HisModelEntityConfig hisModelEntityConfig = HisModelServiceHelper.queryHisModelEntityConfig(entityCode);
        // 存在历史模型配置时，生效日期不作为业务键
        if(hisModelEntityConfig!= null){
            entityOnlyKeySet.remove("bsed");
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityCode);
        Map<String, IDataEntityProperty> billHeadFieldMap =
                dataEntityType.getProperties().stream().collect(
                        Collectors.toMap(IMetadata::getName, pro -> pro, (pro1, pro2) -> pro2));
        // Sets.intersection returns an unmodifiable view. Names that are not head properties drop
        // out, and if nothing overlaps the result is an empty set.
        return Sets.intersection(entityOnlyKeySet, billHeadFieldMap.keySet());
    }
}
