/*
 * Declares domain operations on form metadata: linking a form to an app unit, saving, loading,
 * batch modify times and objects by number, deletion and existence checks.
 */
package kd.hdtc.hrdm.business.domain.common;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.AbstractMetadata;
import kd.hdtc.hrdm.business.domain.midtable.middle.bo.MetadataBo;

/**
 * 保存元数据的service
 */
public interface IInitMetadataDomainService {

    /**
     * Links a form to a business unit and app.
     */
    void saveAppUnit(String formId, String bizUnitId, String bizAppId);

    /**
     * Saves metadata from a map of values and returns a result map.
     */
    Map<String, Object> save(Map<String, Object> metadataMap);

    String getExtMetaObject(String entityNumber);

    AbstractMetadata loadMeta(String entityNumber);

    /**
     * 批量获取元数据最后更新时间集合
     *
     * @param entityNumberSet 元数据编码集合
     * @return 返回编码和更新时间的map集合
     */
    Map<String, Date> getMetadataLastestModifyTime(Set<String> entityNumberSet);

    /**
     * 批量获取元数据对象集合
     *
     * @param entityNumberSet 元数据编码集合
     * @return 编码和元数据对象的map集合
     */
    Map<String, MetadataBo> getMetadataBoMap(Set<String> entityNumberSet);

    /**
     * DEL [formID,bizUnit,appID,versionID,pageTtype,entitytype]
     * @param formId
     * @param bizAppId
     * @param bizUnitId
     */
    boolean deleteMetadata(String formId, String bizAppId, String bizUnitId);

    /**
     * 单据是否存在
     * @param entityNumber
     * @return
     */
    boolean isExists(String entityNumber);

    /**
     * 单据是否不存在
     * @param entityNumber
     * @return
     */
    default boolean isNotExists(String entityNumber) {
        // Defined entirely through isExists, so implementers supply only that check.
        return !isExists(entityNumber);
    }

}
