/*
 * Declares the entity-level operations on form metadata that back the metadata domain service. The
 * methods cover linking a form to a business unit and app, saving entities and pages from a map,
 * reading extension numbers and loaded metadata, and batch reading modify times and metadata
 * objects keyed by number. They also cover deleting a form's page and checking whether a number
 * exists.
 */
package kd.hdtc.hrdm.business.domain.common.entity;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.AbstractMetadata;
import kd.hdtc.hrdm.business.domain.midtable.middle.bo.MetadataBo;

/**
 * Every method takes entity numbers or form ids as strings; the batch methods return maps keyed by
 * entity number.
 */
public interface IInitMetadataEntityService {

    /**
     * 保存应用单元关系，前提应用单元要存在
     *
     * @param formId
     */
    void saveAppUnit(String formId,String bizUnitId, String bizAppId);

    /**
     * 保存实体和页面
     *
     * @param metadataMap
     */
    Map<String, Object> save(Map<String, Object> metadataMap);

    /**
     * 获取扩展实体编码
     *
     * @param entityNumber
     * @return
     */
    String getExtMetaObject(String entityNumber);

    /**
     * 获取AbstractMetadata数据
     *
     * @param entityNumber
     * @return
     */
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
        // Always the negation of isExists, so implementations override only isExists.
        return !isExists(entityNumber);
    }

}
