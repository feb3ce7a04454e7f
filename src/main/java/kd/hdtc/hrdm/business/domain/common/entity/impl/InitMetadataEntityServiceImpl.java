/*
 * Carries out form-metadata persistence and lookup by calling platform helpers and MetadataUtils.
 * saveAppUnit deletes and rewrites the unit-to-form relation row, and loadMeta resolves a number
 * to an id before reading the form metadata. getMetadataLastestModifyTime works in three steps: it
 * resolves each requested number to an inheritance path of ids, loads every id found in any path
 * in one batch, then takes the latest modify date along each path. Other methods delegate straight
 * to MetadataUtils or DevportalUtil.
 */
package kd.hdtc.hrdm.business.domain.common.entity.impl;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrdm.business.domain.common.entity.IInitMetadataEntityService;
import kd.hdtc.hrdm.business.domain.midtable.middle.bo.MetadataBo;
import kd.hdtc.hrdm.business.domain.midtable.middle.util.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class InitMetadataEntityServiceImpl implements IInitMetadataEntityService {
    private static Log LOG = LogFactory.getLog(InitMetadataEntityServiceImpl.class);

    private static final String SQL = "";

    @Override
    public void saveAppUnit(String formId, String bizUnitId, String bizAppId) {
        QFilter formFilter = new QFilter("form", "=", formId);
        QFilter bizUnitFilter = new QFilter("bizunit", "=", bizUnitId);
        QFilter[] filters = {formFilter, bizUnitFilter};
        // Removing any existing relation for this form and unit first leaves exactly one row per
        // pair after the save below.
        DeleteServiceHelper.delete("bos_devportal_unitrelform", filters);
        // 应用和表单建立关系映射
        DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
        dObject.set("bizapp", bizAppId);
        dObject.set("bizunit", bizUnitId);
        dObject.set("form", formId);
        SaveServiceHelper.save(new DynamicObject[]{dObject});
    }

    @Override
    public Map<String, Object> save(Map<String, Object> metadataMap) {
        return MetadataUtils.save(metadataMap);
    }

    @Override
    public String getExtMetaObject(String entityNumber) {
        return MetadataUtils.getExtMetaNumber(entityNumber);
    }

    @Override
    public AbstractMetadata loadMeta(String entityNumber) {
        // The number is first turned into a form id because readMeta reads by id.
        String id = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        return MetadataDao.readMeta(id, MetaCategory.Form);
    }

    @Override
    public Map<String, Date> getMetadataLastestModifyTime(Set<String> entityNumberSet) {
        // 根据编码批量获取元数据最新更新时间信息,包含了继承的父类
        // 首先获取要查询的元数据编码与元数据BO已经所有继承的元数据id,形成map<id,path> map<number,id>
        Map<String, String> metadataInheritPathMap =
                MetadataUtils.getMetadataInheritPath(MetadataUtils.getMetadataBoByNumberMap(entityNumberSet));
        // 获取所有继承的元数据id,去重 [value 中的id过滤]
        Set<String> allEffectMetaIdSet = getAllEffMetaIdSet(metadataInheritPathMap);
        // 批量获取元数据beanmap [map<id,metadatabo>]
        Map<String, MetadataBo> effBoMap = MetadataUtils.getMetadataBoByIdMap(allEffectMetaIdSet);
        // 转化为目标numberMap
        return convertToLastmodifyTime(metadataInheritPathMap, effBoMap);
    }

    @Override
    public Map<String, MetadataBo> getMetadataBoMap(Set<String> entityNumberSet) {
        Map<String, MetadataBo> metadataBoByNumberMap = MetadataUtils.getMetadataBoByNumberMap(entityNumberSet);
        // Re-keys the result by each object's number; if two objects share a number, the first one
        // is kept.
        return metadataBoByNumberMap.entrySet()
                .stream()
                .map(Map.Entry::getValue)
                .collect(Collectors.toMap(MetadataBo::getNumber, Function.identity(), (o1, o2) -> o1));
    }

    @Override
    public boolean deleteMetadata(String formId, String bizAppId, String bizUnitId) {
        // The result of the delete is not checked, and this method always returns false.
        DevportalUtil.deletePage(formId, bizUnitId, false, bizAppId, "0", "PAGE_TYPE", "bos_formmeta");
        return false;
    }


    @Override
    public boolean isExists(String entityNumber) {
        return MetadataUtils.checkNumber(entityNumber);
    }

    private Map<String, Date> convertToLastmodifyTime(Map<String, String> metadataInheritPathMap, Map<String, MetadataBo> effBoMap) {
        Map<String, Date> map = Maps.newHashMapWithExpectedSize(effBoMap.size());
        for (Map.Entry<String, String> entry : metadataInheritPathMap.entrySet()) {
            // For a path like "a,b," the trailing empty part is dropped, ids with no loaded object
            // or no modify date are skipped, and the latest remaining date wins. So a child edited
            // earlier than its parent reports the parent's date.
            Optional<Date> dateOptional = Arrays.stream(entry.getValue().split(","))
                    .filter(HRStringUtils::isNotEmpty)
                    .map(it -> effBoMap.get(it))
                    .filter(Objects::nonNull)
                    .map(it -> it.getModifyDate())
                    .filter(Objects::nonNull)
                    .collect(Collectors.maxBy(Date::compareTo));
            // The result is keyed by number, taken from the loaded object for the entry's own id,
            // and stores null when no date was found on the path.
            map.put(effBoMap.get(entry.getKey()).getNumber(), dateOptional.orElse(null));
        }
        return map;
    }

    private Set<String> getAllEffMetaIdSet(Map<String, String> metadataInheritPathMap) {
        // Splits every path on commas and keeps the distinct non-empty ids, so an id shared by
        // several paths is loaded only once.
        return metadataInheritPathMap.entrySet()
                .stream()
                .map(it -> it.getValue())
                .map(it -> it.split(","))
                .flatMap(Arrays::stream)
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }
}
