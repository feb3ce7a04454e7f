/*
 * Provides the middle-table domain operations: generating middle tables, paged and filtered reads
 * and saves, checking whether rows may be revised, and finding rows whose unique-field combination
 * repeats within an import task. The template-driven part reads the import template's tree entries
 * to build a BiMap between entity field paths and middle-table column aliases. The uniqueness
 * checks build raw SQL in three layers: a base select with null-normalised unique columns, a
 * grouping query keeping combinations seen more than once, and a join back to the rows that carry
 * those combinations. The query methods store the database type in the dbType field first, and the
 * SQL builders read it to choose the Oracle-style casts.
 */
package kd.hdtc.hrdm.business.domain.midtable.impl;

import com.google.common.base.Splitter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.datasource.DBType;
import kd.hdtc.hrdbs.common.util.PredicateContainer;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.importtemp.IImportTempDomainService;
import kd.hdtc.hrdm.business.domain.midtable.IMidTableDomainService;
import kd.hdtc.hrdm.business.domain.midtable.entity.IMidTableEntityService;
import kd.hdtc.hrdm.business.domain.midtable.middle.MidTableGenerate;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.util.ConvertUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hdtc.hrdm.common.util.QFilterUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * @Description 中间表业务领域接口实现
 */
public class MidTableDomainServiceImpl implements IMidTableDomainService {
    private static Log LOG = LogFactory.getLog(MidTableDomainServiceImpl.class);

    /**
     * Statuses in which a middle-table row may still be revised; getMidTableDataStatusCheckResult
     * rejects a selection as soon as one row's initstatus falls outside this list.
     */
    private static final List<String> REVISABLE_STATUS_LIST = ImmutableList.of(OperateEnum.INITIMPORTDATA.getSuccessStatus(),
            OperateEnum.INITCHECK.getErrorStatus(),OperateEnum.INITCHECK.getRelatedErrorStatus(),
            OperateEnum.BIZCHECK.getErrorStatus(),OperateEnum.BIZCHECK.getRelatedErrorStatus(),
            OperateEnum.SYNCBIZ.getErrorStatus(),OperateEnum.SYNCBIZ.getRelatedErrorStatus());

    /**
     * Set by queryUniqueFieldGroup and queryUniqueFieldSyncSucIdSet before any SQL is assembled,
     * then read by getCaseField and getCasePrefixField; the builders see whatever value the most
     * recent query call stored.
     */
    private DBType dbType;
    /**
     * Both collaborators are looked up from ServiceFactory once, when the instance is constructed.
     */
    private IImportTempDomainService importTempDomainService = ServiceFactory.getService(IImportTempDomainService.class);
    private final IMidTableEntityService iMidTableEntityService = ServiceFactory.getService(IMidTableEntityService.class);

    /**
     * Generation and its error collection are handled by MidTableGenerate; an empty list means
     * nothing was reported.
     */
    @Override
    public List<String> generate(DynamicObject dynamicObject) {
        MidTableGenerate midTableGenerate = new MidTableGenerate(dynamicObject);
        midTableGenerate.autoGenerateMiddleTableAndMetadata();
        return midTableGenerate.getErrorMsgList();
    }

    @Override
    public int queryCount(String entityCode, QFilter[] qFilters) {
        return new HRBaseServiceHelper(entityCode).count(entityCode, qFilters);
    }

    /**
     * Returns the ids of rows in the given task, in one of the success statuses from getQFilter,
     * whose normalised unique-field values (plus locale for multilingual fields) occur in more
     * than one row.
     */
    @Override
    public Set<Long> queryUniqueFieldGroup(Set<String> dateTimeFieldInDBSet, Set<String> dataFieldInDBSet, Set<String> mulLangFieldInDBSet,
                                           String uniqueFields, String uniqueFieldsInDB, String midTableNumber, Long taskId,
                                           QFilter notEmptyQFilter,Set<String> dateFieldSet) {
        Set<Long> resultSet = Sets.newHashSetWithExpectedSize(16);
        // Without a unique-field definition there is nothing to compare, so the result is an
        // empty, mutable set.
        if (HRStringUtils.isEmpty(uniqueFields) || HRStringUtils.isEmpty(uniqueFieldsInDB)) {
            return resultSet;
        }

        // The entity's alias is used as the physical table name in the generated SQL.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(midTableNumber);
        // The connection is taken only to learn the database type; this must happen before
        // assembly because the case expressions depend on dbType.
        DelegateConnection connection = (DelegateConnection) TX.__getConnection("hr",true);
        dbType = connection.getDBType();

        String uniqueVerifySql = assembleUniqueVerifySql(dateTimeFieldInDBSet, dataFieldInDBSet, mulLangFieldInDBSet,
                uniqueFieldsInDB, midTableNumber, taskId,entityType.getAlias(),notEmptyQFilter,dateFieldSet);

        // For Oracle-family databases the SQL is marked as dialect SQL so the Oracle-specific
        // nvarchar2 casts are passed through as written.
        if (DBType.oracle.equals(dbType) || DBType.oceanbase_oracle.equals(dbType)) {
            uniqueVerifySql = "/*dialect*/ " + uniqueVerifySql;
        }
        // Every matching t5.fid is read into the set; a row that joins several times is still
        // reported once.
        return HRDBUtil.query(DBRoute.of("hr"), uniqueVerifySql, new Object[0],
                rs -> {
                    try {
                        while (rs.next()) {
                            resultSet.add(rs.getLong("fid"));
                        }
                        return resultSet;
                    } catch (Throwable e) {
                        // Rethrows the original exception unchanged, including checked SQL
                        // exceptions, from inside the lambda.
                        throw sneakyThrow(e);
                    }
                });
    }

    /**
     * Same pipeline as queryUniqueFieldGroup; only the row filter differs, coming from
     * getSyncSucQFilter instead of getQFilter.
     */
    @Override
    public Set<Long> queryUniqueFieldSyncSucIdSet(
            Set<String> dateTimeFieldInDBSet, Set<String> dataFieldInDBSet, Set<String> mulLangFieldInDBSet,String uniqueFields,
            String uniqueFieldsInDB, String midTableNumber, Long taskId, QFilter notEmptyQFilter,Set<String> dateFieldSet) {
        Set<Long> resultSet = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.isEmpty(uniqueFields) || HRStringUtils.isEmpty(uniqueFieldsInDB)) {
            return resultSet;
        }

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(midTableNumber);
        DelegateConnection connection = (DelegateConnection) TX.__getConnection("hr",true);
        dbType = connection.getDBType();

        String uniqueVerifySql = assembleUniqueVerifySyncSucSql(dateTimeFieldInDBSet, dataFieldInDBSet, mulLangFieldInDBSet,
                uniqueFieldsInDB, midTableNumber, taskId,entityType.getAlias(),notEmptyQFilter,dateFieldSet);

        if (DBType.oracle.equals(dbType) || DBType.oceanbase_oracle.equals(dbType)) {
            uniqueVerifySql = "/*dialect*/ " + uniqueVerifySql;
        }
        return HRDBUtil.query(DBRoute.of("hr"), uniqueVerifySql, new Object[0],
                rs -> {
                    try {
                        while (rs.next()) {
                            resultSet.add(rs.getLong("fid"));
                        }
                        return resultSet;
                    } catch (Throwable e) {
                        throw sneakyThrow(e);
                    }
                });
    }

    private String assembleUniqueVerifySyncSucSql(Set<String> dateTimeFieldInDBSet, Set<String> dataFieldInDBSet,
                                          Set<String> mulLangFieldInDBSet, String uniqueFieldsInDB,
                                          String midTableNumber, Long taskID,String midTable,QFilter notEmptyQFilter,Set<String> dateFieldSet) {
        QFilter qFilter = getSyncSucQFilter(taskID,notEmptyQFilter);
        return commonAssembleVerifySql(dateTimeFieldInDBSet,dataFieldInDBSet,mulLangFieldInDBSet,uniqueFieldsInDB,midTableNumber,midTable,qFilter);
    }

    /**
     * Combines rows in the first INITCHECK handle status for this task with rows in SYNCBIZ
     * success status, so new rows can be compared against data already synced; the optional
     * notEmptyQFilter is then joined with and.
     */
    private QFilter getSyncSucQFilter(Long taskID,QFilter notEmptyQFilter) {
        QFilter tempQFilter = new QFilter("initstatus", "=",
                OperateEnum.INITCHECK.getHandleStatusList().get(0));
        tempQFilter.and(new QFilter("hrdmtaskid", "=", taskID));
        tempQFilter.or(new QFilter("initstatus", "=",
                OperateEnum.SYNCBIZ.getSuccessStatus()));

        if (notEmptyQFilter != null) {
            tempQFilter.and(notEmptyQFilter);
        }
        return tempQFilter;
    }

    /**
     * 根据在中间表中的数据，去系统基础数据查出对应的数据
     * @param entityType 基础数据标识
     * @param fieldValSet 取值集合
     * @param selectedProperties 需要返回的字段(以","隔开)
     * @param importProp 基础数据字段的标识，如 name,number
     * @return 基础数据类型标识下匹配取值集合的对象
     */
    @Override
    public List<DynamicObject> loadBaseDataFromDBByImportProp(String entityType, Set<String> fieldValSet, String selectedProperties, String importProp) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityType);
        // Matches every value in fieldValSet against importProp (for example number) in a single
        // in query.
        QFilter searchFilter = new QFilter(importProp, "in", fieldValSet);
        // buildHisQFilter may add an organisation-type filter and a current-version filter, so
        // historical versions do not produce duplicate matches.
        DynamicObject[] dys = serviceHelper.query(selectedProperties, buildHisQFilter(entityType, searchFilter).toArray());
        // An empty or null result becomes a new empty list, so callers can iterate without a null
        // check.
        if (ObjectUtils.isEmpty(dys)) {
            return new ArrayList<>();
        }
        return ConvertUtils.transferArrayToList(dys);
    }

    @Override
    public DynamicObject[] queryPageCollection(String entityCode, QFilter[] qFilters) {
        // Loads the fields that HrdmDynamicObjectUtils lists for paging, ordered by id for a
        // stable order.
        return BusinessDataServiceHelper.load(entityCode,
                HrdmDynamicObjectUtils.getFieldByPage(entityCode),
                qFilters,
                "id");
    }

    @Override
    public DynamicObject[] queryPageCollection(String entityCode, String  selectProperties, QFilter[] qFilters) {
        return BusinessDataServiceHelper.load(entityCode,
                selectProperties,
                qFilters,
                "id");
    }

    @Override
    public DynamicObject[] queryPageCollection(String entityCode,String  selectProperties, QFilter[] qFilters,String orderBy,int pageIndex, int pageSize) {
        // An empty orderBy falls back to id so every page uses a defined order.
        String order = StringUtils.isEmpty(orderBy) ? "id" : orderBy;
        return BusinessDataServiceHelper.load(entityCode,
                selectProperties,
                qFilters,
                order,
                pageIndex,
                pageSize);
    }

    @Override
    public Set<String> getBillHeadNumberAlias(String midTableNumber) {
        // Loads the template bound to this middle table; its tree entries hold each field's alias,
        // parent pid and entity number.
        DynamicObject tempObject = importTempDomainService.getInitTemplateByMidNumber("number, intermediatetable, uniquestring, entitynumber, groupfield, pid, numberalias", midTableNumber);
        DynamicObjectCollection dynamicObjectCollection = tempObject.getDynamicObjectCollection("treeentryentity");

        // 获取有别名字段的pid
        Map<String, Long> aliasPidMap = dynamicObjectCollection.stream()
                .filter(it -> HRStringUtils.isNotEmpty(it.getString("numberalias")))
                .collect(Collectors.toMap(it -> it.getString("numberalias"), it -> it.getLong("pid"), (o1, o2) -> o1));
        // 单据头实体的分录id
        Set<Long> billHeadSet = dynamicObjectCollection.stream().filter(it -> "billhead".equals(it.getString("entitynumber"))).map(it -> it.getLong("id")).collect(Collectors.toSet());
        // uniquestring is a comma-separated list of column aliases; for example "fnumber, fname"
        // gives ["fnumber", "fname"] after trimming.
        String unionStr = tempObject.getString("uniquestring");
        List<String> unionList = Splitter.on(",").trimResults().splitToList(unionStr);
        // Keeps only aliases whose template row hangs directly under a billhead entry row; an
        // alias with no template row maps to null and is dropped. Where aliases repeat,
        // aliasPidMap keeps the first pid.
        return unionList.stream().filter(it ->billHeadSet.contains(aliasPidMap.get(it))).collect(Collectors.toSet());
    }

    @Override
    public Map<String, String> getMidTableAndEntityMappingWithoutName(String midTableNumber) {
        // 中间表和实体映射关系
        // 中间表字段 <--> 实体字段标识
        return getMidTableAndEntityMapping(midTableNumber, false).inverse();
    }

    @Override
    public Map<String, String> getMidTableAndEntityMapping(String midTableNumber) {
        return getMidTableAndEntityMapping(midTableNumber, true);
    }

    @Override
    public BiMap<String, String> getMidTableAndEntityMapping(String midTableNumber,boolean containsBasedataName) {
        // 中间表和实体映射关系
        // 实体字段标识 <--> 中间表字段
        BiMap<String, String> mapping = HashBiMap.create();
        StringBuilder fields = new StringBuilder();
        // The paging field list of hrdm_importtemp plus pid, which buildParentMap needs to walk
        // the tree.
        fields.append(HrdmDynamicObjectUtils.getFieldByPage("hrdm_importtemp")).append(",").append("pid");

        DynamicObject tempObject = importTempDomainService.getInitTemplateByMidNumber(fields.toString(), midTableNumber);
        DynamicObjectCollection dynamicObjectCollection = tempObject.getDynamicObjectCollection("treeentryentity");
        Map<Long,String> entityCodeMap = new HashMap<>(HRDMConstants.MAP_SIZE);
        // A head row is one flagged istablehead whose entitynumber is neither billhead nor
        // billentry; only such rows provide the entity-code prefix of a mapping key.
        PredicateContainer<DynamicObject> entityCodePredicate = getEntityCodePredicate();
        // Maps each tree row id to the id of the head row it belongs to.
        Map<Long,Long> parentIdMap = buildParentMap(dynamicObjectCollection,entityCodePredicate);
        dynamicObjectCollection.forEach(it->{
            if(entityCodePredicate.allMatch(it)){
                entityCodeMap.put(it.getLong("id"),it.getString("entitynumber"));
            }
        });
        // Only rows flagged isimport become mapping entries; other tree rows only help resolve
        // parents.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.getBoolean("isimport")) {
                // Resolves row id to head id to entity number, which becomes the first segment of
                // the key built in addMappingInfo.
                addMappingInfo(mapping, entityCodeMap.get(parentIdMap.get(dynamicObject.getLong("id"))),dynamicObject,containsBasedataName);
            }
        }
        return mapping;
    }

    @Override
    public void updateMidForDisuse(List<DynamicObject> midList, String entityCode) {
        new HRBaseServiceHelper(entityCode).update(midList.toArray(new DynamicObject[0]));
    }

    @Override
    public String getMidTableDataStatusCheckResult(String midTableNumber, Object[] primaryKeyValues) {
        // Reads only initstatus for the selected primary keys.
        DynamicObject[] midTblData = iMidTableEntityService.getMidTblData(midTableNumber, new QFilter("id", "in", primaryKeyValues).toArray(), "initstatus");
        if (HRArrayUtils.isEmpty(midTblData)) {
            // Returns a localised message instead of "true" when none of the keys exist.
            return ResManager.loadKDString("所选数据不存在。", "MidTableDomainServiceImpl_1", "hdtc-hrdm-business");
        }
        // A single row outside REVISABLE_STATUS_LIST is enough to reject the whole selection.
        if (Arrays.stream(midTblData).anyMatch(it -> !REVISABLE_STATUS_LIST.contains(it.getString("initstatus")))) {
            return ResManager.loadKDString("初始化状态为“待数据清洗”、“数据清洗失败”、“清洗关联失败”、“业务校验失败”、“业务校验关联失败”、“同步失败”、“同步关联失败”时方可修订，请检查。", "MidTableDomainServiceImpl_2", "hdtc-hrdm-business");
        }
        // Callers get the literal "true" on success and a message text otherwise.
        return "true";
    }

    @Override
    public Set<Long> getErrorDataPkIdSet(String entityCode, QFilter qFilter) {
        // Only ids are read; an empty or null result becomes a new empty set.
        DynamicObject[] midTblData = iMidTableEntityService.getMidTblData(
                entityCode, qFilter.toArray(),  "id");
        if (ObjectUtils.isEmpty(midTblData)) {
            return new HashSet<>();
        }
        return Arrays.stream(midTblData).map(data -> data.getLong("id")).collect(Collectors.toSet());
    }

    @Override
    public DynamicObject[] queryData(String entityCode, QFilter[] qFilters, String selectField) {
        return iMidTableEntityService.getMidTblData(entityCode, qFilters, selectField);
    }

    @Override
    public void save(String entityCode, DynamicObject[] dys) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityCode);
        hrBaseServiceHelper.save(dys);
    }

    /**
     * 构建分录id与父分录id map
     */
    private Map<Long,Long> buildParentMap(DynamicObjectCollection dynamicObjectCollection,
                                          PredicateContainer<DynamicObject> entityCodePredicate){
        // Result maps every resolvable tree row id to the id of its head row.
        Map<Long,Long> map = new HashMap<>(HRDMConstants.MAP_SIZE);
        // Ids of rows matching the head predicate; these are the only allowed targets.
        Set<Long> parentIdSet = dynamicObjectCollection.stream().filter(it->entityCodePredicate.allMatch(it)).map(it->
                it.getLong("id")).collect(Collectors.toSet());
        // Lookup from row id to row; if an id repeats, the later row wins.
        Map<Long,DynamicObject> dynMap = dynamicObjectCollection.stream().collect(Collectors.toMap(it->
                it.getLong("id"),it->it,(dyn1,dyn2)->dyn2));
        dynamicObjectCollection.forEach(it->{
            // A row whose parent is a head maps to that parent.
            if (parentIdSet.contains(it.getLong("pid"))) {
                map.put(it.getLong("id"),it.getLong("pid"));
            } else {
                // Otherwise one level further is tried: if the grandparent is a head, the row maps
                // to it. Example: field row 30 with pid 20 and group row 20 with pid 10, where 10
                // is a head, gives 30 -> 10. Rows further down get no entry.
                DynamicObject dyn = dynMap.get(it.getLong("pid"));
                if (null != dyn && parentIdSet.contains(dyn.getLong("pid"))){
                    map.put(it.getLong("id"),dyn.getLong("pid"));
                }
            }

            // A head row maps to itself, overwriting any entry from the parent checks above.
            if (parentIdSet.contains(it.getLong("id"))){
                map.put(it.getLong("id"),it.getLong("id"));
            }

        });
        return map;
    }

    /**
     * 获取实体标识断言容器
     */
    private PredicateContainer<DynamicObject> getEntityCodePredicate(){
        PredicateContainer<DynamicObject> entityCodeContainer=
                PredicateContainer.getInstance();
        // All three conditions must hold for allMatch to accept a row.
        entityCodeContainer.append(dy -> dy.getBoolean("istablehead"))
                .append(dy-> !"billhead".equals(dy.getString("entitynumber")))
                .append(dy-> !"billentry".equals(dy.getString("entitynumber")));
        return entityCodeContainer;
    }

    /**
     * Adds one entry keyed entityCode.entitynumber[.prop] with the column alias as value. Example:
     * entity code emp, entitynumber dept, importprop number and alias fdept give emp.dept.number
     * -> fdept, and with containsBaseDataName also emp.dept.name -> fdepta. Because the map passed
     * in is a BiMap, putting an alias already bound to another key raises an exception.
     */
    private void addMappingInfo(Map<String, String> mapping, String entityCode,DynamicObject dynamicObject,boolean containsBaseDataName) {
        String entityNumber = dynamicObject.getString("entitynumber");
        String alias = dynamicObject.getString("numberalias");
        String importProp = dynamicObject.getString("importprop");
        String key = entityCode + "." + entityNumber;
        // A field without an import property is a plain field, so its key has no property suffix.
        if (HRStringUtils.isEmpty(importProp)) {
            mapping.put(key, alias);
        } else if ("number".equals(importProp)) {
            mapping.put(key + "." + "number", alias);
            if(containsBaseDataName){
                // The name column of a number-imported base-data field is expected under the same
                // alias with "a" appended.
                mapping.put(key + "." + "name", alias + "a");
            }
        }else if(HRStringUtils.equals("name",importProp)) {
            mapping.put(new StringBuilder().append(key).append(".").append("name").toString(), alias);
        }
        else {
            mapping.put(key + "." + importProp, alias);
        }
    }

    private QFilter buildHisQFilter(String entityNumber, QFilter defaultQFilter) {
        if (HRStringUtils.equals(entityNumber, "haos_adminorghrf7")) {
            // Narrows this entity to rows whose otclassify equals the given value; defaultQFilter
            // is changed in place.
            defaultQFilter.and(new QFilter("otclassify", "=", 1010));
        }
        // Entities with a history-model configuration keep several versions per record, so only
        // the current one is matched.
        HisModelEntityConfig hisModelEntityConfig = HisModelServiceHelper.queryHisModelEntityConfig(entityNumber);
        if (hisModelEntityConfig != null) {
            return defaultQFilter.and(new QFilter("iscurrentversion", "=", "1"));
        }
        return defaultQFilter;
    }
    private String assembleUniqueVerifySql(Set<String> dateTimeFieldInDBSet,Set<String> dataFieldInDBSet,
                                          Set<String> mulLangFieldInDBSet, String uniqueFieldsInDB,
                                          String midTableNumber, Long taskID,String midTable,QFilter notEmptyQFilter
                                          ,Set<String> dateFieldSet) {
        // Limits the comparison to rows of this task whose status is one of the four stage-success
        // statuses.
        QFilter qFilter = getQFilter(taskID,notEmptyQFilter);
        return commonAssembleVerifySql(dateTimeFieldInDBSet,dataFieldInDBSet,mulLangFieldInDBSet
                ,uniqueFieldsInDB,midTableNumber,midTable,qFilter);
    }

    private String commonAssembleVerifySql(Set<String> dateTimeFieldInDBSet, Set<String> dataFieldInDBSet,
                                           Set<String> mulLangFieldInDBSet, String uniqueFieldsInDB,
                                           String midTableNumber, String midTable,QFilter qFilter) {
        // t4 is the set of duplicated combinations and t5 is every row with its fid; joining them
        // on the unique columns returns the fid of each row that belongs to a duplicated group.
        String uniqueVerifyFormatSql = "select  t5.fid from (%s) t4, (%s) t5 where %s";
        String queryUniqueGroupSql = getQueryUniqueGroupSql(dateTimeFieldInDBSet, dataFieldInDBSet,
                uniqueFieldsInDB, mulLangFieldInDBSet, midTable, QFilterUtils.getFilterSql(qFilter, midTableNumber));
        String queryUniqueSql = getQueryUniqueInfoSql(dateTimeFieldInDBSet, dataFieldInDBSet,
                uniqueFieldsInDB, mulLangFieldInDBSet, midTable, QFilterUtils.getFilterSql(qFilter, midTableNumber));
        // Each unique column becomes an equality between t4 and t5, joined with "and". Datetime
        // columns also match when both sides are null, because they are not normalised with a case
        // expression. For "fcode,fdate" with fdate a datetime, the result is " t4.fcode=t5.fcode
        // and( t4.fdate=t5.fdate  or  (t4.fdate is null and t5.fdate is null ))".
        String whereSql = Arrays.stream(uniqueFieldsInDB.split(","))
                .map(field -> {
                    String baseFieldSql = " t4."+ field +"=t5."+ field + " ";
                    if (dateTimeFieldInDBSet.contains(field)) {
                        return  "(" + baseFieldSql +" or  (t4."+ field +" is null and t5."+ field +" is null ))";
                    }
                    return baseFieldSql;
                }).collect(Collectors.joining("and"));

        // Multilingual values are compared per locale, so the same text in different languages is
        // not treated as a duplicate.
        if (!CollectionUtils.isEmpty(mulLangFieldInDBSet)) {
            whereSql += " and t4.flocaleid = t5.flocaleid";
        }

        return String.format(uniqueVerifyFormatSql,queryUniqueGroupSql,queryUniqueSql,whereSql);
    }

    /**
     * Builds the t5 side: every filtered row with its fid and the same normalised unique columns
     * as the grouping query, so the join compares like with like.
     */
    private String getQueryUniqueInfoSql(Set<String> dateTimeFieldInDBSet, Set<String> dataFieldInDBSet,
                                          String uniqueFieldsInDB, Set<String> mulLangFieldInDBSet,
                                          String midTable,String filterSql) {
        String query_unique_base_sql = "select %s from %s where %s ";
        String selectFieldSql;
        // Without multilingual fields, the main table is read directly and column names stay
        // unprefixed.
        if (CollectionUtils.isEmpty(mulLangFieldInDBSet)) {
            selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(field -> getCaseField(dateTimeFieldInDBSet, dataFieldInDBSet, field))
                    .collect(Collectors.joining(","));
            return String.format(query_unique_base_sql,getOtherField(dateTimeFieldInDBSet,dataFieldInDBSet,mulLangFieldInDBSet) + selectFieldSql,midTable,filterSql);
        }

        selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(field -> getCasePrefixField(dateTimeFieldInDBSet,dataFieldInDBSet,mulLangFieldInDBSet,field))
                .collect(Collectors.joining(","));
        // Rows with no translation in the current language are given the current language as
        // flocaleid, so they still join on locale.
        selectFieldSql += ",case when t1.flocaleid is null then '" +
                RequestContext.get().getLang().toString() + "' else t1.flocaleid end flocaleid";
        // The left join keeps every main row and pulls only the translation row in the request's
        // current language.
        String fromSql = String.format("%s t left join %s t1 on t.fid = t1.fid and t1.flocaleid = %s",midTable,midTable + "_l", "'" + RequestContext.get().getLang().toString() + "'");

        return String.format(query_unique_base_sql,getOtherField(dateTimeFieldInDBSet,dataFieldInDBSet,mulLangFieldInDBSet) + selectFieldSql,fromSql,filterSql);
    }

    private String getOtherField(Set<String> dateTimeFieldInDBSet, Set<String> dataFieldInDBSet
            , Set<String> mulLangFieldInDBSet) {
        // If fid is already among the datetime or data fields, in either casing, no extra fid
        // column is added.
        if (dateTimeFieldInDBSet.contains("FId") || dateTimeFieldInDBSet.contains("fid")
          || dataFieldInDBSet.contains("FId")||dataFieldInDBSet.contains("fid") ){
            return "";
        }
        // Uses the t. prefix when the query joins the _l table, since fid then exists on both
        // sides.
        return CollectionUtils.isEmpty(mulLangFieldInDBSet) ?
                "fid," : "t.fid,";

    }

    private QFilter getQFilter(Long taskID,QFilter notEmptyQFilter) {
        // A row counts toward uniqueness once it has succeeded at any stage, from import through
        // business sync.
        final String[] successStatus = new String[]{OperateEnum.INITIMPORTDATA.getSuccessStatus()
                , OperateEnum.INITCHECK.getSuccessStatus(), OperateEnum.BIZCHECK.getSuccessStatus(), OperateEnum.SYNCBIZ.getSuccessStatus()};
        QFilter tempQFilter = new QFilter("hrdmtaskid", "=", taskID)
                .and(new QFilter("initstatus", "in", Arrays.stream(successStatus).collect(Collectors.toSet())));

        if (notEmptyQFilter != null) {
            tempQFilter.and(notEmptyQFilter);
        }
        return tempQFilter;
    }

    private String getQueryUniqueGroupSql(Set<String> dateTimeFieldInDBSet,Set<String> dataFieldInDBSet,
                                          String uniqueFieldsInDB, Set<String> mulLangFieldInDBSet,
                                          String midTable,String filterSql) {
        // 统计组合唯一值>1的sql
        String query_unique_group_having_sql = "select %s from (%s) t3 group by %s having count(1) > 1";
        // The grouping runs over the normalised base select, so nulls are grouped together with
        // blanks or zeros.
        String queryUniqueBaseSql =getQueryUniqueBaseSql(dateTimeFieldInDBSet,dataFieldInDBSet,uniqueFieldsInDB,mulLangFieldInDBSet,midTable,filterSql);
        // Grouped columns use the t3 alias of the derived table and keep their original names,
        // which the outer join relies on.
        String selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(field -> "t3." + field).collect(Collectors.joining(","));

        if (CollectionUtils.isEmpty(mulLangFieldInDBSet)) {
            return String.format(query_unique_group_having_sql, selectFieldSql, queryUniqueBaseSql, selectFieldSql);
        }
        // Locale is added to both the select and the group by, so each language is grouped on its
        // own.
        selectFieldSql += ",t3.flocaleid";
        return String.format(query_unique_group_having_sql, selectFieldSql, queryUniqueBaseSql, selectFieldSql);

    }

    /**
     * Builds the inner select that feeds the grouping; it has the same shape as
     * getQueryUniqueInfoSql but without fid.
     */
    private String getQueryUniqueBaseSql(Set<String> dateTimeFieldInDBSet,Set<String> dataFieldInDBSet,String uniqueFieldsInDB
            , Set<String> mulLangFieldInDBSet,String midTable,String filterSql){
        // 根据唯一组合，查询组合唯一字段的sql
        String query_unique_base_sql = "select %s from %s where %s ";
        String selectFieldSql;
        if (CollectionUtils.isEmpty(mulLangFieldInDBSet)) {
            selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(field -> getCaseField(dateTimeFieldInDBSet,dataFieldInDBSet,field))
                    .collect(Collectors.joining(","));
            return String.format(query_unique_base_sql,selectFieldSql,midTable,filterSql);
        }

        // Multilingual columns are read from the t1 translation table and others from the t main
        // table.
        selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(field -> getCasePrefixField(dateTimeFieldInDBSet,dataFieldInDBSet,mulLangFieldInDBSet,field))
                .collect(Collectors.joining(","));
        selectFieldSql += ",case when t1.flocaleid is null then '" +
                RequestContext.get().getLang().toString() + "' else t1.flocaleid end flocaleid";
        String fromSql = String.format("%s t left join %s t1 on t.fid = t1.fid and t1.flocaleid = %s",midTable,midTable + "_l", "'" + RequestContext.get().getLang().toString() + "'");
        return String.format(query_unique_base_sql,selectFieldSql,fromSql,filterSql);
    }

    /**
     * 带表别名前缀的字段空值处理表达式
     */
    private String getCasePrefixField(Set<String> dateTimeFieldInDBSet,Set<String> dataFieldInDBSet,Set<String> mulLangFieldInDBSet,String field) {
        // Picks the t1 or t prefix; the bare field name is still used as the output alias.
        String prefixField = getTablePrefix(field,mulLangFieldInDBSet) + field;
        // Datetime columns are returned bare and unprefixed; in the join form the name must
        // therefore be unambiguous across t and t1.
        if (dateTimeFieldInDBSet.contains(field)) {
            return field;
        }
        // Nulls in fields of dataFieldInDBSet become 0, so empty values fall into one group.
        if (dataFieldInDBSet.contains(field)) {
            return " case when " + prefixField + " is null then 0 else " + prefixField + " end " + field ;
        }

        // On Oracle-family databases both branches are cast to nvarchar2(2000) so they share one
        // character type.
        if (DBType.oracle.equals(dbType) || DBType.oceanbase_oracle.equals(dbType)) {
            return " case when " + prefixField + " is null then cast(' ' as nvarchar2(2000)) else cast(" + prefixField + " as nvarchar2(2000)) end " + field ;
        }

        // Elsewhere, nulls become a single space and group with each other.
        return " case when " + prefixField + " is null then ' ' else " + prefixField + " end " + field ;

    }

    /**
     * Fields in the multilingual set live in the _l translation table, aliased t1.
     */
    private String getTablePrefix(String field, Set<String> mulLangFieldInDBSet) {
        if (mulLangFieldInDBSet.contains(field)) {
            return "t1.";
        }

        return  "t.";

    }

    /**
     * Unprefixed form of getCasePrefixField, used when no translation table is joined.
     */
    private String getCaseField(Set<String> dateTimeFieldInDBSet,Set<String> dataFieldInDBSet,String field) {
        // Datetime columns are not normalised; null handling for them is done in the join
        // condition of commonAssembleVerifySql.
        if (dateTimeFieldInDBSet.contains(field)) {
            return field;
        }
        // For example, with field fqty this yields " case when fqty is null then 0 else fqty end
        // fqty".
        if (dataFieldInDBSet.contains(field)) {
            return " case when " + field + " is null then 0 else " + field + " end " + field ;
        }

        // Same Oracle-family cast as in the prefixed form, so grouping compares values of one
        // type.
        if (DBType.oracle.equals(dbType) || DBType.oceanbase_oracle.equals(dbType)) {
            return " case when " + field + " is null then cast(' ' as nvarchar2(2000)) else cast(" + field + " as nvarchar2(2000)) end " + field ;
        }

        // Nulls become a single space so they group together.
        return " case when " + field + " is null then ' ' else " + field + " end " + field ;

    }

    /**
     * 在不声明受检异常的lambda中原样抛出异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is removed by erasure, so any Throwable leaves here without the
        // compiler requiring it to be declared; the method never returns normally.
        throw (T) thrown;
    }

}
