/*
 * Domain-layer pass-through for saving, reading, checking and deleting form metadata. Every method
 * hands its arguments straight to one IInitMetadataEntityService resolved from ServiceFactory at
 * construction and returns its answer unchanged. It adds no checks, caching or transactions of its
 * own.
 */
package kd.hdtc.hrdm.business.domain.common.impl;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.AbstractMetadata;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.common.IInitMetadataDomainService;
import kd.hdtc.hrdm.business.domain.common.entity.IInitMetadataEntityService;
import kd.hdtc.hrdm.business.domain.midtable.middle.bo.MetadataBo;

/**
 * 初始化元数据领域服务实现类
 */
public class InitMetadataDomainServiceImpl implements IInitMetadataDomainService {

    private IInitMetadataEntityService initMetadataEntityService = ServiceFactory.getService(IInitMetadataEntityService.class);

    @Override
    public void saveAppUnit(String formId, String bizUnitId, String bizAppId) {
        // Arguments go through as formId, bizUnitId, bizAppId, the reverse of the app/unit order
        // taken by deleteMetadata below, so keep each order when editing callers.
        initMetadataEntityService.saveAppUnit(formId, bizUnitId, bizAppId);
    }

    @Override
    public Map<String, Object> save(Map<String, Object> metadataMap) {
        return initMetadataEntityService.save(metadataMap);
    }

    @Override
    public String getExtMetaObject(String entityNumber) {
        return initMetadataEntityService.getExtMetaObject(entityNumber);
    }

    @Override
    public AbstractMetadata loadMeta(String entityNumber) {
        return initMetadataEntityService.loadMeta(entityNumber);
    }

    @Override
    public Map<String, Date> getMetadataLastestModifyTime(Set<String> entityNumberSet) {
        return initMetadataEntityService.getMetadataLastestModifyTime(entityNumberSet);
    }

    @Override
    public Map<String, MetadataBo> getMetadataBoMap(Set<String> entityNumberSet) {
        return initMetadataEntityService.getMetadataBoMap(entityNumberSet);
    }

    @Override
    public boolean deleteMetadata(String formId, String bizAppId, String bizUnitId) {
        // bizAppId comes before bizUnitId here, and the delegate receives them in that same order.
        return initMetadataEntityService.deleteMetadata(formId, bizAppId, bizUnitId);
    }

    @Override
    public boolean isExists(String entityNumber) {
        return initMetadataEntityService.isExists(entityNumber);
    }
}
