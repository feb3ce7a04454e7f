/*
 * Reads and shapes import-template records, mostly keyed by the intermediate table number stored
 * in the `intermediatetable` field. Most lookups go to the import-template entity service. Calls
 * that take a formId send `hrdm_implitem` to that service and any other form to the template-tpl
 * entity service. The map builders read each template's `treeentryentity` rows and key them by
 * `entitynumber`, giving per-field default values, basedata import properties and keep-original
 * flags. `filterEntityItems` works from the entity's runtime metadata rather than template data.
 */
package kd.hdtc.hrdm.business.domain.importtemp.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.importtemp.IImportTempDomainService;
import kd.hdtc.hrdm.business.domain.importtemp.bo.ImportTempBo;
import kd.hdtc.hrdm.business.domain.importtemp.entity.IImportTempEntityService;
import kd.hdtc.hrdm.business.domain.importtemp.entity.IImportTempTplEntityService;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 导入模板domain接口实现
 *
 */
public class ImportTempDomainServiceImpl implements IImportTempDomainService {
    private static final Log LOG = LogFactory.getLog(ImportTempDomainServiceImpl.class);
    /**
     * Columns read by `getImportFieldMap`. It needs `isimport` and `isbasedata` to filter the
     * rows, and `entitynumber` and `importprop` to build the map.
     */
    private static final String SELECT_FIELD = "id,"
            + "treeentryentity.entitynumber,"
            + "treeentryentity.importprop,"
            + "treeentryentity.isimport,"
            + "treeentryentity.isbasedata";
    /**
     * Both services are looked up once, when the instance is created. This one serves
     * `hrdm_implitem` requests; the tpl service below serves every other formId.
     */
    private IImportTempEntityService importTempEntityService = ServiceFactory.getService(IImportTempEntityService.class);
    private IImportTempTplEntityService importTempTplEntityService = ServiceFactory.getService(IImportTempTplEntityService.class);

    @Override
    public List<EntityItem<?>> filterEntityItems(MainEntityType mainType) {
        // Turns the entity number into a metadata id, then loads the runtime entity metadata for
        // that id. The items come from this metadata, not from `mainType`.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        // Keeps only `Field` items whose features mark them importable. Items that are not `Field`
        // instances are dropped, whatever their features say.
        return entityItems.stream().filter(item -> item instanceof Field && ((Field) item).getFeatures().isImportable()).collect(Collectors.toList());
    }

    @Override
    public boolean isInDb(String key, String value, Long pkId, String enableStatus) {
        return this.importTempEntityService.isInDb(key, value, pkId, enableStatus);
    }

    @Override
    public List<DynamicObject> queryByIds(String selectProperties, Set<Long> ids) {
        return this.importTempEntityService.queryByIds(selectProperties, ids);
    }

    @Override
    public Map<String, String> getGenerateFieldTemplateKey(List<Long> idList){
        // 查询导入模版，组装成映射
        DynamicObject[] dycs = importTempEntityService.getMidTableEntryDetail(idList);
        // The fetched array is copied into a list so the template mapping can be shared with
        // callers that already hold rows.
        return getGenerateFieldTemplateKeyByDyc(Lists.newArrayList(dycs));
    }

    @Override
    public Map<String, String> getGenerateFieldTemplateKeyByDyc(List<DynamicObject> dycList) {
        // Each row is wrapped in an `ImportTempBo`, which supplies the map key and the string
        // value.
        List<ImportTempBo> templateBoList = Lists.newArrayListWithExpectedSize(dycList.size());
        for (DynamicObject dyc : dycList) {
            templateBoList.add(new ImportTempBo(dyc));
        }
        // Rows are keyed by intermediate table number, and on a duplicate number the first row
        // wins. With rows A then B for the same table, the map holds A's string.
        return templateBoList.stream()
                .collect(Collectors.toMap(ImportTempBo::getMidtableNumber, ImportTempBo::convertToString, (o1, o2) -> o1));
    }

    @Override
    public boolean isExists(QFilter qFilter){
        return importTempEntityService.isExists(qFilter);
    }

    @Override
    public DynamicObject queryOne(String selectField, Long id) {
        return this.importTempEntityService.queryOne(selectField, id);
    }

    @Override
    public DynamicObject queryOne(String selectField, String midTblNumber){
        // Several templates may point at the same intermediate table; this query returns all of
        // them.
        DynamicObject[] query = this.importTempEntityService.query(selectField, new QFilter("intermediatetable", "=", midTblNumber).toArray());
        // Empty or null result gives null; otherwise the first row is returned with no ordering
        // guarantee.
        if(ObjectUtils.isEmpty(query)){
            return null;
        }
        return query[0];
    }

    @Override
    public void saveOne(DynamicObject dyc) {
        this.importTempEntityService.save(dyc);
    }

    @Override
    public DynamicObject[] getNeedGenerateMiddleTableInfo(String selectField, List<Long> needGenerateIdList) {
        // Builds one `in` filter over the whole id list, so all rows come back in a single query.
        QFilter idQFilter = new QFilter("id", "in", needGenerateIdList);
        return importTempEntityService.query(selectField, idQFilter.toArray());
    }

    @Override
    public DynamicObject[] getMidTableField(List<Long> needGenerateIdList) {
        return this.importTempEntityService.getMidTableField(needGenerateIdList);
    }

    @Override
    public DynamicObject[] getAllTemplateJudgeInfo() {
        return this.importTempEntityService.getAllTemplateJudgeInfo();
    }

    @Override
    public DynamicObject[] getDataByAppScopeNumber(String formId, String number) {
        // Only the exact formId `hrdm_implitem` goes to the import-template service. Any other
        // value, null included, goes to the tpl service.
        if (HRStringUtils.equals(formId, "hrdm_implitem")) {
            return this.importTempEntityService.getDataByAppScopeNumber(number);
        }
        return this.importTempTplEntityService.getDataByAppScopeNumber(number);
    }

    @Override
    public DynamicObject[] getTemplateListByAppScope(String formId, String number) {
        if (HRStringUtils.equals(formId, "hrdm_implitem")) {
            return this.importTempEntityService.getTemplateListByAppScope(number);
        }
        return this.importTempTplEntityService.getTemplateListByAppScope(number);
    }

    @Override
    public DynamicObject getInitTemplateByMidNumber(String midNumber) {
        // Selects every field the `hrdm_importtemp` page uses before delegating to the
        // two-argument overload.
        return getInitTemplateByMidNumber(HrdmDynamicObjectUtils.getFieldByPage("hrdm_importtemp"), midNumber);
    }

    @Override
    public DynamicObject getInitTemplateByMidNumber(String selectProperties, String midNumber) {
        // Loads through the cache by intermediate table number, using the shared filter built
        // below.
        return BusinessDataServiceHelper.loadSingleFromCache("hrdm_importtemp", selectProperties,
                getMidNumberFilter(midNumber).toArray());
    }

    @Override
    public DynamicObject getInitTemplateOrTplByMidNumber(String formId, String midNumber) {
        // Same formId split as above, but the implitem branch reuses the full-field lookup in this
        // class.
        if (HRStringUtils.equals(formId, "hrdm_implitem")) {
            return getInitTemplateByMidNumber(midNumber);
        }
        return this.importTempTplEntityService.getInitTemplateByMidNumber(midNumber);
    }

    @Override
    public Map<String, String> getInitTempDefaultValueMap(String midTableNumber) {
        String properties = "enable,treeentryentity.defaultvalue,treeentryentity.entitynumber";
        DynamicObject initTemp = null;

        DynamicObject[] initTempArr = importTempEntityService.query(properties, new QFilter("intermediatetable", "=", midTableNumber).toArray());
        // A single match is used whether or not it is enabled.
        if(initTempArr.length == 1){
            initTemp = initTempArr[0];
        }else{      // 多个模板时取已启用的模板
            // With zero or several matches, the first whose `enable` is "1" is taken. Zero
            // matches, or none enabled, leaves null and ends in an empty map.
            initTemp = Arrays.stream(initTempArr)
                    .filter(init -> HRStringUtils.equals(init.getString("enable"),"1"))
                    .findFirst().orElse(null);
        }
        if (initTemp == null) {
            return Maps.newHashMap();
        }
        DynamicObjectCollection treeEntries = initTemp.getDynamicObjectCollection("treeentryentity");
        if (HRCollUtil.isEmpty(treeEntries)) {
            return Maps.newHashMap();
        }

        // 收集设置了默认值的分录
        Map<String, DynamicObject> defaultValueEntryMap = treeEntries.stream().filter(entry -> entry != null
                && entry.containsProperty("defaultvalue")
                && HRStringUtils.isNotEmpty(entry.getString("defaultvalue")))
                .collect(Collectors.toMap(entry -> entry.getString("entitynumber"), entry -> entry, (v1, v2) -> v2));

        // Needed to check each field's property type. Rows without a non-empty `defaultvalue` were
        // already dropped, and on a duplicate `entitynumber` the later row wins.
        MainEntityType midTableEntityType = MetadataUtils.getMainEntityType(midTableNumber);
        Map<String, String> defaultValueMap = new HashMap<>(defaultValueEntryMap.size());
        // 组装默认值map,属性类型为超长文本则截取并保存全量文本
        for (Map.Entry<String, DynamicObject> defaultValueEntry : defaultValueEntryMap.entrySet()) {
            String fieldName = defaultValueEntry.getKey();
            DynamicObject entryDyn = defaultValueEntry.getValue();
            // Example: a 300-character default on a large-text field stores its first 255
            // characters under the field name and all 300 under name + "_tag". A 255-character
            // value also takes this branch, so both entries hold the same text. Fields that are
            // not large text keep the full value at any length.
            if (isLargeTextField(midTableEntityType, fieldName)
                    && entryDyn.getString("defaultvalue").length() >= 255) {
                defaultValueMap.put(fieldName, entryDyn.getString("defaultvalue").substring(0, 255));
                defaultValueMap.put(fieldName + "_tag", entryDyn.getString("defaultvalue"));
            } else {
                defaultValueMap.put(fieldName, entryDyn.getString("defaultvalue"));
            }
        }
        return defaultValueMap;
    }

    @Override
    public Map<String, String> getImportFieldMap(String midTableNumber) {
        // Exactly one template is expected per intermediate table here. If none is found, an empty
        // map sized by `HRDMConstants.MAP_SIZE` is returned.
        DynamicObject importTemp = importTempEntityService.queryOne(SELECT_FIELD,
                new QFilter("intermediatetable", "=", midTableNumber).toArray());
        if (importTemp == null) {
            return Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);
        }
        // Only rows that are both imported and basedata are kept, mapping `entitynumber` to
        // `importprop`. On a duplicate field number, the later row's property wins.
        return importTemp.getDynamicObjectCollection("treeentryentity").stream()
                 .filter(row -> row.getBoolean("isimport"))   // 仅导入字段
                 .filter(row -> row.getBoolean("isbasedata")) // 仅基础资料字段
                 .collect(Collectors.toMap(row -> row.getString("entitynumber"),
                         row -> row.getString("importprop"), (prop1, prop2) -> prop2));
    }

    @Override
    public Map<String, Boolean> getIsKeepOriginalValueMap(String midTableNumber) {
        // `isimport` is selected only for filtering; the map value comes from
        // `iskeeporiginalvalue`.
        String selectField = "id,treeentryentity.entitynumber,treeentryentity.iskeeporiginalvalue,treeentryentity.isimport";
        DynamicObject importTemp = importTempEntityService.queryOne(selectField,
                new QFilter("intermediatetable", "=", midTableNumber).toArray());
        if (importTemp == null) {
            return Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);
        }
        // Both filters must pass, so every value in the returned map is true. Fields left out mean
        // "do not keep", not "unknown".
        return importTemp.getDynamicObjectCollection("treeentryentity").stream()
                .filter(row -> row.getBoolean("isimport"))
                .filter(row -> row.getBoolean("iskeeporiginalvalue"))
                .collect(Collectors.toMap(row -> row.getString("entitynumber"),
                        row -> row.getBoolean("iskeeporiginalvalue"), (v1, v2) -> v2));
    }

    /**
     * 根据实体类型中属性名称，判断该字段是否为超长文本
     *
     * @param midTableEntityType 中间表实体类型
     * @param fieldName 字段名称
     * @return true: 是; false：不是
     */
    private static boolean isLargeTextField(MainEntityType midTableEntityType, String fieldName) {
        // A field name absent from the entity yields null, which fails the `instanceof` check and
        // returns false.
        Map<String, IDataEntityProperty> allFields = midTableEntityType.getAllFields();
        IDataEntityProperty fieldProperty = allFields.get(fieldName);
        if (fieldProperty instanceof LargeTextProp) {
            return true;
        }
        return false;
    }

    /**
     * Shared by the cached lookups; it matches on the `intermediatetable` field only.
     */
    private static QFilter getMidNumberFilter(String interMediateTable) {
        return new QFilter("intermediatetable", "=", interMediateTable);
    }
}
