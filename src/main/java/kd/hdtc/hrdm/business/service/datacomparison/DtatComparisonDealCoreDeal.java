/*
 * Compares the rows of an import middle table with the records already stored in the target
 * business entities, and builds one comparison result record per compared unit, with one entry row
 * per compared field. The constructor reads the task, caches the field metadata of the source
 * entity through handleBill, and parses the task info. handle then loads the middle-table rows and
 * sends them down one of two paths: singleEntityHandle pairs each middle row with a target record
 * of the same entity by business key, while subEntityHandle groups rows by employee number and
 * compares them against several employee-related target entities. Both paths share the metadata
 * maps, getCompareValue for turning values into text, and addResultRow for scoring each field, and
 * the results are saved in a single batch at the end.
 */
package kd.hdtc.hrdm.business.service.datacomparison;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.datacomparison.ICpResultDataDomainService;
import kd.hdtc.hrdm.business.domain.importtemp.IImportTempDomainService;
import kd.hdtc.hrdm.business.service.middyctranhandle.IInitMidOpHandle;
import kd.hdtc.hrdm.business.service.middyctranhandle.InitMidOpHandleFactory;
import kd.hdtc.hrdm.common.bean.DataCpInfo;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

public class DtatComparisonDealCoreDeal {

    /**
     * Field key of the employee number, used both to group rows and to query the employee entity.
     */
    public static final String EMPNUMBER = "empnumber";

    private static Log LOG = LogFactory.getLog(DtatComparisonDealCoreDeal.class);

    /**
     * Name of the reference inside each row of a multi-basedata collection; getCompareValue reads
     * the linked basedata through it.
     */
    private static final String MUL_BASEDATA_REF_FIELD = "fbasedataid";
    private static final String HRPI_EMPLOYEE = "hrpi_employee";
    private static final String EMPLOYEE = "employee";

    /**
     * Task record this instance was built from; the fields below are read from it once, in the
     * constructor.
     */
    protected DynamicObject execTask;

    protected String entityType;

    protected String taskStatus;

    protected DataCpInfo dataCpInfo;

    /**
     * True when the comparison rule list contains "1"; values are then trimmed before they are
     * compared.
     */
    protected boolean cpRuleTrim;

    protected Long execTaskId;

    protected String midTableNumber;

    protected String entityCode;

    protected DynamicObject dataComparison;

    protected DynamicObjectCollection entryEntity;

    /**
     * Entry properties left out of billEntryFieldMap, so an entry's own id and sequence are never
     * treated as compared fields.
     */
    private Set<String> ENTRY_FILTER_FIELD = Sets.newHashSet("id", "seq");

    /**
     * Properties of the source entity's header, by name; handleBill fills it and removes every
     * entry property from it, so a key found here is a header field.
     */
    protected Map<String, IDataEntityProperty> billHeadFieldMap = new HashMap<>();

    /**
     * For each entry name, that entry's field properties without id and seq; kept in metadata
     * order, so a field's entry is found by scanning it.
     */
    private Map<String, Map<String, IDataEntityProperty>> billEntryFieldMap = new LinkedHashMap<>();

    /**
     * Entry property by entry name; supplies the display name used as a prefix in result rows.
     */
    private Map<String, IDataEntityProperty> entryPropMap = new LinkedHashMap<>();

    /**
     * Formats time-of-day values as hours, minutes and seconds once they have been turned into a
     * LocalTime.
     */
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final IImportTempDomainService importTempDomainService = ServiceFactory.getService(IImportTempDomainService.class);

    private final ICpResultDataDomainService cpResultDataDomainService = ServiceFactory.getService(ICpResultDataDomainService.class);

    /**
     * Reads the task fields, then the source entity's metadata, then the task info JSON;
     * entityCode must already be set when handleBill runs, because handleBill reads metadata for
     * it. A JSON parse failure is rethrown as KDHrdmException carrying only the message.
     */
    public DtatComparisonDealCoreDeal(DynamicObject execTask) {
        this.execTask = execTask;
        this.execTaskId = execTask.getLong("id");
        this.entityType = execTask.getString("entitytype");
        this.taskStatus = execTask.getString("taskstatus");
        this.dataComparison = execTask.getDynamicObject("datacptask");
        this.entityCode = execTask.getString("entityobjscope");
        this.entryEntity = this.dataComparison.getDynamicObjectCollection("treeentryentity");
        this.handleBill();

        try {
            this.dataCpInfo = JSONUtils.cast(HrdmDynamicObjectUtils.getBigText(execTask, "taskinfo"), DataCpInfo.class);
            String cpRule = this.dataCpInfo.getCpRule();
            // The rule string is split on "|", trimmed, and empty parts dropped; for example "1|2"
            // gives {"1","2"}, which turns trimming on, while a null rule gives an empty set and
            // leaves it off.
            Set<String> cpRuleSet = new HashSet(Splitter.on("|").trimResults().omitEmptyStrings().splitToList(cpRule == null ? "" : cpRule));
            this.cpRuleTrim = cpRuleSet.contains("1");
            this.midTableNumber = this.dataCpInfo.getMidTableNumber();
        } catch (IOException e) {
            throw new KDHrdmException(e.getMessage());
        }
    }

    /**
     * Entry point. It runs the whole comparison for this task on the calling thread and logs the
     * thread name at start and end.
     */
    public void handle() {
        LOG.info("The exectask:{} is currently being exec, threadID is:{}", this.execTaskId, Thread.currentThread().getName());
        List<Long> midTblIds = this.dataCpInfo.getMidTblIds();
        // Only the middle-table rows whose ids are listed in the task info are loaded.
        DynamicObject[] midDys = BusinessDataServiceHelper.load(
                this.midTableNumber,
                HrdmDynamicObjectUtils.getFieldByPage(this.midTableNumber),
                new QFilter("id", "in", midTblIds).toArray()
        );
        List<DynamicObject> resultList = new ArrayList<>();
        // Entity type "0" selects the single-entity path; any other value, including null, selects
        // the employee sub-entity path.
        if (HRStringUtils.equals(this.entityType, "0")) {
            this.singleEntityHandle(midDys, resultList);
        } else {
            this.subEntityHandle(midDys, resultList);
        }

        // Results are saved together in one call, and nothing is written when no result was
        // produced.
        if (!resultList.isEmpty()) {
            this.cpResultDataDomainService.batchSave(resultList);
        }

        LOG.info("The exectask:{} is ending exec, threadID is:{}", this.execTaskId, Thread.currentThread().getName());
    }

    // 子表比对
    private void subEntityHandle(DynamicObject[] midDys, List<DynamicObject> resultList) {
        // 子表比对实体与子表比对字段Map，key：实体标识 value(k:中间表字段，v:目标表字段)
        LinkedHashMap<String, LinkedHashMap<String, String>> entityFieldMap = new LinkedHashMap<>();
        // 循环子表比对字段
        entryEntity.stream()
                .filter(entry -> entry.getBoolean("iscpfield"))
                .filter(entry -> HRStringUtils.isNotEmpty(entry.getString("biztblfieldname")) && HRStringUtils.isNotEmpty(entry.getString("biztblfieldnumber")))
                .forEach(entry -> entityFieldMap.computeIfAbsent(entry.getDynamicObject("correspondingentity").getString("id"), k -> new LinkedHashMap<>()).put(entry.getString("entitynumber"), entry.getString("biztblfieldnumber")));
        // 查询出所有比对数据并根据业务唯一性组装成map
        Map<String, List<DynamicObject>> midTblDataMap = this.getMidTblDataMap(midDys);
        // 子表员工主键字段
        String subEntityPrimaryKey = this.dataCpInfo.getSubEntityPrimaryKey();
        // 根据员工自定义主键key组装相同员工中间表数据
        Map<String, List<DynamicObject>> empMidTblDataMap = new LinkedHashMap<>();
        // 循环业务唯一映射map，按员工号重新分组中间表数据
        midTblDataMap.values().forEach(midList ->
                midList.forEach(bizDyc -> {
                    // 员工号
                    String empnumber = bizDyc.getString(subEntityPrimaryKey);
                    // 组装map
                    empMidTblDataMap.computeIfAbsent(empnumber, k -> new ArrayList<>()).add(bizDyc);
                })
        );
        // 查询员工号对应的员工id
        QFilter hisQFilter = new QFilter("iscurrentversion", "=", "1");//1:是, 0:否
        // 查询这些员工号对应的基础表结果集
        Set<String> empnumberSet = empMidTblDataMap.keySet();
        // One employee lookup covers every employee number found in the middle rows.
        QFilter empnumberQFilter = new QFilter(EMPNUMBER, "in", empnumberSet);
        // 如果是历史模型
        if (isHisModel(HRPI_EMPLOYEE)) {
            empnumberQFilter = empnumberQFilter.and(hisQFilter);
        }
        // Only id and employee number are read, which is enough to translate between the two in
        // both directions.
        DynamicObject[] hrpiEmployees = new HRBaseServiceHelper(HRPI_EMPLOYEE).queryOriginalArray(
                "id,empnumber",
                empnumberQFilter.toArray()
        );
        // 根据员工号拿员工id
        Map<String, Long> empnumberIdMap = Arrays.stream(hrpiEmployees).collect(Collectors.toMap(
                dy -> dy.getString(EMPNUMBER),
                dy -> dy.getLong("id")
        ));
        // 员工id 获取员工号
        Map<Long, String> idToEmpnumberMap = Arrays.stream(hrpiEmployees).collect(Collectors.toMap(
                dy -> dy.getLong("id"),
                dy -> dy.getString(EMPNUMBER),
                (a, b) -> a
        ));
        // 目标表比对实体与对应数据map
        Map<String, Map<String, List<DynamicObject>>> targetEntityDataMap =
                new LinkedHashMap<>((int) (entityFieldMap.size() / 0.75f) + 1);
        // Target data is read once per target entity, up front, and then looked up by employee
        // number during comparison, so no query runs inside the comparison loops.
        for (Map.Entry<String, LinkedHashMap<String, String>> targetEntry : entityFieldMap.entrySet()) {
            String targetEntityNumber = targetEntry.getKey();
            LinkedHashMap<String, String> cpFieldMap = targetEntry.getValue();
            Map<String, List<DynamicObject>> targetEntityBizMap = queryTargetEntityData(
                    targetEntityNumber,
                    cpFieldMap,
                    empnumberSet,
                    empnumberIdMap,
                    idToEmpnumberMap
            );
            targetEntityDataMap.put(targetEntityNumber, targetEntityBizMap);
        }

        // 开始比对
        empMidTblDataMap.forEach((primaryKey, midList ) ->
                entityFieldMap.forEach((entityNumber, cpFieldMap) -> {
                    // One result record is built for each pair of employee and target entity; for
                    // example, 2 employees and 3 target entities give 6 records, each marked
                    // enabled with status C.
                    DynamicObject resultDy = new HRBaseServiceHelper("hrdm_cpresultdata").generateEmptyDynamicObject();
                    resultDy.set("uniquestring", primaryKey);
                    resultDy.set("datacomparison", this.dataComparison);
                    resultDy.set("entityobjscope", entityNumber);
                    resultDy.set("enable", "1");
                    resultDy.set("status", "C");
                    DynamicObjectCollection resultEntry = resultDy.getDynamicObjectCollection("entryentity");
                    // The outer map always holds every key of entityFieldMap, because the loop
                    // above filled it from the same map; an employee with no target data gets an
                    // empty list, so every middle row is reported as missing on the target side.
                    List<DynamicObject> targetRows = targetEntityDataMap
                            .get(entityNumber)
                            .getOrDefault(primaryKey, Collections.emptyList());
                    boolean allSame = this.compareSubEntityFields(entityNumber, midList, targetRows, cpFieldMap, resultEntry);
                    resultDy.set("cpresult", allSame ? "1" : "0");
                    resultList.add(resultDy);
                })
        );
    }

    /**
     * Treats an entity as history-versioned whenever a history model config exists for it; callers
     * then restrict queries to the current version.
     */
    private boolean isHisModel(String entityNumber){
        HisModelEntityConfig hisModelEntityConfig = HisModelServiceHelper.queryHisModelEntityConfig(entityNumber);
        if (hisModelEntityConfig != null) {
            return true;
        }
        return false;
    }

    /**
     * 查询目标库子实体数据map
     *
     * @param entityNumber  实体
     * @param cpFields      比对字段
     * @param empnumberSet  员工号集合
     * @param empnumberIdMap    key 员工号 value 员工id
     * @param idToEmpnumberMap  key 员工id value 员工号
     * @return java.util.Map<java.lang.String,java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    private Map<String, List<DynamicObject>> queryTargetEntityData(String entityNumber, Map<String, String> cpFields, Set<String> empnumberSet,
                                                                   Map<String, Long> empnumberIdMap,
                                                                   Map<Long, String> idToEmpnumberMap) {
        // The employee entity is matched by its own employee number field, while every other
        // entity is matched through its employee reference.
        boolean isEmpEntity = HRStringUtils.equals(HRPI_EMPLOYEE, entityNumber);
        // Selected fields are the mapped target fields plus id and the linking field; the linked
        // set drops duplicates while keeping the configured order.
        Set<String> selectFields = new LinkedHashSet<>(cpFields.values());
        selectFields.add("id");
        selectFields.add(isEmpEntity ? EMPNUMBER : EMPLOYEE);
        QFilter qFilter = isEmpEntity
                ? new QFilter(EMPNUMBER, "in", empnumberSet)
                : new QFilter(EMPLOYEE, "in", empnumberIdMap.values());
        if (isHisModel(entityNumber)) {
            qFilter = qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        }
        DynamicObject[] targetDys = BusinessDataServiceHelper.load(
                entityNumber,
                String.join(",", selectFields),
                qFilter.toArray()
        );

        // 查询数据是当前员工的数据，都关联到对应的员工号上
        Map<String, List<DynamicObject>> dataMap = new HashMap<>();
        // Each target row is filed under an employee number, read directly or translated back from
        // the referenced employee id; rows that resolve to no number are left out.
        for (DynamicObject targetDy : targetDys) {
            String empnumber = isEmpEntity
                    ? targetDy.getString(EMPNUMBER)
                    : idToEmpnumberMap.get(targetDy.getDynamicObject(EMPLOYEE).getLong("id"));
            if (!HRStringUtils.isEmpty(empnumber)) {
                dataMap.computeIfAbsent(empnumber, k -> new ArrayList<>()).add(targetDy);
            }
        }
        return dataMap;
    }

    /**
     * 比对子表字段 　resultEntry为出参
     *
     * @param midList       中间表实体集合
     * @param targetRows    目标表实体集合
     * @param cpFieldMap    比对字段
     * @param resultEntry   结果表
     */
    private boolean compareSubEntityFields(String entityNumber, List<DynamicObject> midList, List<DynamicObject> targetRows,
                                           Map<String, String> cpFieldMap, DynamicObjectCollection resultEntry) {
        // With no compared fields there is nothing to report, so the entity counts as identical
        // and gets no result rows.
        if (cpFieldMap.isEmpty()) {
            return true;
        }
        // An empty object of the target entity is built only to list the properties that entity
        // has, so that business-key fields it lacks are not used for pairing.
        DynamicObject targetEntityDyc = new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
        Set<String> targetHeadFields = targetEntityDyc.getDataEntityType().getProperties().stream()
                .map(IMetadata::getName)
                .collect(Collectors.toSet());
        // 同一个子表比对实体中，中间表比对字段必然来自同一个分录；没有分录字段时使用整行数据。
        String entryName = this.findEntryName(cpFieldMap.keySet().iterator().next());
        IDataEntityProperty entryProp = entryName == null ? null : this.entryPropMap.get(entryName);
        List<DynamicObject> srcRows = new ArrayList<>();
        if (entryName == null) {
            srcRows.addAll(midList);
        } else {
            // Entry rows of all middle rows for one employee are flattened into one list, so rows
            // are paired across all of that employee's middle records.
            for (DynamicObject wideObj : midList) {
                srcRows.addAll(wideObj.getDynamicObjectCollection(entryName));
            }
        }

        List<String> srcPairKeyFields = new ArrayList<>();
        List<String> targetPairKeyFields = new ArrayList<>();
        // A business-key field is used for pairing only if it is mapped to a target field, that
        // target field exists on the target entity, and on the source side it sits at the same
        // level (header or the same entry) as the compared fields.
        for (String uniqueField : Splitter.on("|").trimResults().omitEmptyStrings().splitToList(this.dataCpInfo.getBussinessKey())) {
            // 子表比对实体没有配置字段映射时，业务唯一字段不能直接反查目标字段集合。
            String targetField = cpFieldMap.get(uniqueField);
            if (targetField == null || !targetHeadFields.contains(targetField)) {
                continue;
            }
            boolean srcInLevel = entryName == null
                    ? this.billHeadFieldMap.containsKey(uniqueField)
                    : HRStringUtils.equals(entryName, this.findEntryName(uniqueField));
            if (srcInLevel) {
                srcPairKeyFields.add(uniqueField);
                targetPairKeyFields.add(targetField);
            }
        }

        // 目标表子表记录按业务唯一字段分组，用于和中间表记录做一一配对。
        Map<String, LinkedList<DynamicObject>> targetRowMap = new LinkedHashMap<>();
        // Target rows are bucketed by their pairing key; if no key field qualified, every key is
        // the empty string and the rows pair in their original order.
        for (DynamicObject targetRow : targetRows) {
            targetRowMap.computeIfAbsent(this.buildCompareRowKey(targetRow, targetPairKeyFields),
                    k -> new LinkedList<>()).add(targetRow);
        }

        // 按中间表顺序配对目标表记录，目标表多余的记录最后补作只有目标表的差异。
        List<DynamicObject[]> pairedRows = new ArrayList<>(srcRows.size() + targetRows.size());
        // Each source row takes the first unused target row with the same key, or null when none
        // is left, so duplicate keys are matched in first-come order.
        for (DynamicObject srcRow : srcRows) {
            LinkedList<DynamicObject> candidates = targetRowMap.get(this.buildCompareRowKey(srcRow, srcPairKeyFields));
            DynamicObject targetRow = candidates == null || candidates.isEmpty() ? null : candidates.poll();
            pairedRows.add(new DynamicObject[]{srcRow, targetRow});
        }
        // Target rows that no source row claimed are added afterwards with a null source, so data
        // that exists only on the target side still shows up.
        for (LinkedList<DynamicObject> candidates : targetRowMap.values()) {
            for (DynamicObject targetRow : candidates) {
                pairedRows.add(new DynamicObject[]{null, targetRow});
            }
        }

        boolean allSame = true;
        for (DynamicObject[] pair : pairedRows) {
            DynamicObject srcRow = pair[0];
            DynamicObject targetRow = pair[1];
            for (Map.Entry<String, String> cpEntry : cpFieldMap.entrySet()) {
                String srcField = cpEntry.getKey();
                String bizField = cpEntry.getValue();
                // A missing side is compared as an empty string, which calcFieldCpResult scores as
                // C whenever the other side has a value.
                String midValue = srcRow == null ? "" : this.getCompareValue(srcRow, srcField);
                String bizValue = targetRow == null ? "" : this.getCompareValue(targetRow, bizField);
                // The property used for the display name is looked up by the middle-table key, and
                // the non-short-circuit AND makes every field produce a result row even after a
                // mismatch.
                allSame &= this.addResultRow(resultEntry, entryProp, this.findFieldProperty(srcField), srcField, midValue, bizValue);
            }
        }
        return allSame;
    }

    /**
     * Joins the text values of the given fields, each followed by "|"; for example values "E001"
     * and "Beijing" give "E001|Beijing|", and no fields give "".
     */
    private String buildCompareRowKey(DynamicObject row, Collection<String> fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            sb.append(this.getCompareValue(row, field)).append("|");
        }
        return sb.toString();
    }

    // 单实体，按业务唯一匹配目标值
    private void singleEntityHandle(DynamicObject[] midDys, List<DynamicObject> resultList) {
        // 唯一性映射
        IInitMidOpHandle bizOpHandle = InitMidOpHandleFactory.getInitMidOpHandle(this.entityCode, this.dataCpInfo.getBussinessKey(),
                this.midTableNumber, null, new HashMap<>(), 0);
        // 查询O端已有数据
        Map<String, List<DynamicObject>> bizDataMap = bizOpHandle.queryExsitBizDataForDataComparison(midDys);
        // 查询出所有比对数据并根据唯一性组装成map
        Map<String, List<DynamicObject>> midTblDataMap = this.getMidTblDataMap(midDys);

        // 比对字段：中间表字段 -> 目标表字段
        LinkedHashMap<String, String> cpFieldMap = new LinkedHashMap<>();
        // Only rows flagged as compared fields with both a target field name and a target field
        // number are used; the map goes from middle-table field key to target field key and keeps
        // the configuration order.
        this.entryEntity.stream()
                .filter(entry -> entry.getBoolean("iscpfield"))
                .filter(entry -> HRStringUtils.isNotEmpty(entry.getString("biztblfieldname"))
                        && HRStringUtils.isNotEmpty(entry.getString("biztblfieldnumber")))
                .forEach(entry -> cpFieldMap.put(entry.getString("entitynumber"),
                        entry.getString("biztblfieldnumber")));

        // 业务唯一字段按表头/分录拆分；配置了分录唯一字段时，不能只用表头兜底，避免多条分录互相比较。
        List<String> headUniqueKeys = new ArrayList<>();
        Map<String, List<String>> entryUniqueKeysMap = new LinkedHashMap<>();
        // Business-key fields are split into header keys and, per entry, entry keys; a key found
        // neither in the header nor in any entry is ignored.
        for (String uniqueField : Splitter.on("|").trimResults().omitEmptyStrings().splitToList(this.dataCpInfo.getBussinessKey())) {
            if (this.billHeadFieldMap.containsKey(uniqueField)) {
                headUniqueKeys.add(uniqueField);
                continue;
            }
            String entryName = this.findEntryName(uniqueField);
            if (entryName != null) {
                entryUniqueKeysMap.computeIfAbsent(entryName, k -> new ArrayList<>()).add(uniqueField);
            }
        }

        // 开始比对
        midTblDataMap.forEach((primaryKey, midList ) -> {
            // A fresh copy of the target records for this key is used, so within one key group
            // each target record can be claimed by at most one middle row.
            List<DynamicObject> remainBizList = new ArrayList<>(bizDataMap.getOrDefault(primaryKey, Collections.emptyList()));
            // 遍历中间表数据
            for (DynamicObject midDy : midList) {

                DynamicObject resultDy = new HRBaseServiceHelper("hrdm_cpresultdata").generateEmptyDynamicObject();
                resultDy.set("uniquestring", primaryKey);
                resultDy.set("datacomparison", this.dataComparison);
                resultDy.set("entityobjscope", this.entityCode);
                resultDy.set("enable", "1");
                resultDy.set("status", "C");

                // A claimed target record is removed from the remaining list; a middle row that
                // finds no match is compared against null, so all its values are reported against
                // empty targets.
                DynamicObject bizDy = this.matchBizDy(midDy, remainBizList, headUniqueKeys, entryUniqueKeysMap);
                if (bizDy != null) {
                    remainBizList.remove(bizDy);
                }
                DynamicObjectCollection resultEntry = resultDy.getDynamicObjectCollection("entryentity");

                boolean allSame = this.compareAllFields(midDy, bizDy, cpFieldMap, entryUniqueKeysMap, resultEntry);
                resultDy.set("cpresult", allSame ? "1" : "0");
                resultList.add(resultDy);
            }
        });
    }

    /**
     * Returns null when nothing is left; with no business-key fields at all it simply takes the
     * first remaining record; otherwise it returns the first record whose keys agree.
     */
    private DynamicObject matchBizDy(DynamicObject midDy, List<DynamicObject> remainBizList, List<String> headUniqueKeys,
                                     Map<String, List<String>> entryUniqueKeysMap) {
        if (CollectionUtils.isEmpty(remainBizList)) {
            return null;
        }
        if (headUniqueKeys.isEmpty() && entryUniqueKeysMap.isEmpty()) {
            return remainBizList.get(0);
        }
        for (DynamicObject bizDy : remainBizList) {
            if (this.isSameByUniqueKey(midDy, bizDy, headUniqueKeys, entryUniqueKeysMap)) {
                return bizDy;
            }
        }
        return null;
    }

    private boolean isSameByUniqueKey(DynamicObject midDy, DynamicObject bizDy, List<String> headUniqueKeys,
                                      Map<String, List<String>> entryUniqueKeysMap) {
        // Every header key must have equal text on both sides.
        for (String headField : headUniqueKeys) {
            if (!HRStringUtils.equals(this.getCompareValue(midDy, headField), this.getCompareValue(bizDy, headField))) {
                return false;
            }
        }
        for (Map.Entry<String, List<String>> entry : entryUniqueKeysMap.entrySet()) {
            List<String> midEntryKeys = this.buildEntryUniqueKeys(midDy, entry.getKey(), entry.getValue());
            List<String> bizEntryKeys = this.buildEntryUniqueKeys(bizDy, entry.getKey(), entry.getValue());
            // An entry that has no rows on either side is not allowed to rule out a match.
            if (midEntryKeys.isEmpty() || bizEntryKeys.isEmpty()) {
                continue;
            }
            // 一个分录只要有一行唯一性一致，即认为中间表该分录关联的是同一条业务数据。
            List<String> intersection = new ArrayList<>(midEntryKeys);
            intersection.retainAll(bizEntryKeys);
            if (intersection.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one key per entry row in the form used by buildEntryRowKey; a null object or a
     * missing entry gives an empty list.
     */
    private List<String> buildEntryUniqueKeys(DynamicObject dy, String entryName, List<String> uniqueFields) {
        List<String> entryKeys = new ArrayList<>();
        DynamicObjectCollection entries = dy == null ? null : dy.getDynamicObjectCollection(entryName);
        if (entries == null) {
            return entryKeys;
        }
        for (DynamicObject row : entries) {
            StringBuilder sb = new StringBuilder();
            for (String field : uniqueFields) {
                sb.append(this.getCompareValue(row, field)).append("|");
            }
            entryKeys.add(sb.toString());
        }
        return entryKeys;
    }

    /**
     * Returns the first entry, in metadata order, that has this field key, or null when the key is
     * a header field or unknown.
     */
    private String findEntryName(String fieldKey) {
        for (Map.Entry<String, Map<String, IDataEntityProperty>> entry : this.billEntryFieldMap.entrySet()) {
            if (entry.getValue().containsKey(fieldKey)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns true only when every result row it adds scores A; header fields are compared first,
     * then each entry in metadata order.
     */
    private boolean compareAllFields(DynamicObject midDy, DynamicObject bizDy, Map<String, String> cpFieldMap,
                                     Map<String, List<String>> entryUniqueKeysMap,
                                     DynamicObjectCollection resultEntry) {
        boolean allSame = true;
        // 比对表头字段
        for (Map.Entry<String, String> cpEntry : cpFieldMap.entrySet()) {
            String midFieldKey = cpEntry.getKey();
            String bizFieldKey = cpEntry.getValue();
            // Only header fields are handled in this loop; entry fields are handled below, pair by
            // pair.
            if (!this.billHeadFieldMap.containsKey(midFieldKey)) {
                continue;
            }
            IDataEntityProperty midProp = this.billHeadFieldMap.get(midFieldKey);
            String midValue = this.getCompareValue(midDy, midFieldKey);
            // With no matched target record, getCompareValue yields "" for every target value.
            String bizValue = this.getCompareValue(bizDy, bizFieldKey);
            allSame &= this.addResultRow(resultEntry, null, midProp, midFieldKey, midValue, bizValue);
        }
        // 比对分录字段
        for (Map.Entry<String, Map<String, IDataEntityProperty>> entryFieldEntry : this.billEntryFieldMap.entrySet()) {
            String entryName = entryFieldEntry.getKey();
            Map<String, IDataEntityProperty> entryFieldMap = entryFieldEntry.getValue();
            // 找出该分录下的比对字段
            LinkedHashMap<String, String> entryCpFieldMap = new LinkedHashMap<>();
            for (Map.Entry<String, String> cpEntry : cpFieldMap.entrySet()) {
                if (entryFieldMap.containsKey(cpEntry.getKey())) {
                    entryCpFieldMap.put(cpEntry.getKey(), cpEntry.getValue());
                }
            }
            // Entries with no compared fields are skipped, so they add no result rows.
            if (entryCpFieldMap.isEmpty()) {
                continue;
            }
            IDataEntityProperty entryProp = this.entryPropMap.get(entryName);
            DynamicObjectCollection midEntries = midDy.getDynamicObjectCollection(entryName);
            DynamicObjectCollection bizEntries = bizDy == null ? null : bizDy.getDynamicObjectCollection(entryName);
            // The entry's business-key fields, when configured, decide how rows pair; otherwise
            // rows pair by position.
            List<DynamicObject[]> pairedRows = this.pairEntryRows(midEntries, bizEntries, entryUniqueKeysMap.get(entryName));
            for (DynamicObject[] pair : pairedRows) {
                DynamicObject midEntryRow = pair[0];
                DynamicObject bizEntryRow = pair[1];
                for (Map.Entry<String, String> cpEntry : entryCpFieldMap.entrySet()) {
                    String midFieldKey = cpEntry.getKey();
                    String bizFieldKey = cpEntry.getValue();
                    IDataEntityProperty midProp = entryFieldMap.get(midFieldKey);
                    // 一边有数据一边无数据（或两边都无）空化处理，进行字段比对
                    String midValue = midEntryRow == null ? "" : this.getCompareValue(midEntryRow, midFieldKey);
                    String bizValue = bizEntryRow == null ? "" : this.getCompareValue(bizEntryRow, bizFieldKey);
                    allSame &= this.addResultRow(resultEntry, entryProp, midProp, midFieldKey, midValue, bizValue);
                }
            }
        }
        return allSame;
    }

    private List<DynamicObject[]> pairEntryRows(DynamicObjectCollection midEntries, DynamicObjectCollection bizEntries,
                                                List<String> uniqueFields) {
        List<DynamicObject> midRows = midEntries == null ? Collections.emptyList() : new ArrayList<>(midEntries);
        List<DynamicObject> bizRows = bizEntries == null ? Collections.emptyList() : new ArrayList<>(bizEntries);
        List<DynamicObject[]> result = new ArrayList<>(midRows.size() + bizRows.size());
        // Pairing by position: for example 3 middle rows and 1 target row give (m0,b0), (m1,null),
        // (m2,null).
        if (CollectionUtils.isEmpty(uniqueFields)) {
            // 未配置分录唯一字段时按序号比较。
            int maxSize = Math.max(midRows.size(), bizRows.size());
            for (int i = 0; i < maxSize; i++) {
                DynamicObject midRow = i < midRows.size() ? midRows.get(i) : null;
                DynamicObject bizRow = i < bizRows.size() ? bizRows.get(i) : null;
                result.add(new DynamicObject[]{midRow, bizRow});
            }
            return result;
        }

        Map<String, LinkedList<DynamicObject>> bizRowMap = new LinkedHashMap<>();
        // Target rows are bucketed by key, so rows with duplicate keys are used in their original
        // order, one per middle row.
        for (DynamicObject bizRow : bizRows) {
            bizRowMap.computeIfAbsent(this.buildEntryRowKey(bizRow, uniqueFields), k -> new LinkedList<>()).add(bizRow);
        }
        for (DynamicObject midRow : midRows) {
            String rowKey = this.buildEntryRowKey(midRow, uniqueFields);
            LinkedList<DynamicObject> bizCandidates = bizRowMap.get(rowKey);
            DynamicObject bizRow = bizCandidates == null || bizCandidates.isEmpty() ? null : bizCandidates.poll();
            result.add(new DynamicObject[]{midRow, bizRow});
        }
        // Unclaimed target rows are appended with a null middle side, so extra target entry rows
        // are still reported.
        for (LinkedList<DynamicObject> bizCandidates : bizRowMap.values()) {
            for (DynamicObject bizRow : bizCandidates) {
                result.add(new DynamicObject[]{null, bizRow});
            }
        }
        return result;
    }

    private String buildEntryRowKey(DynamicObject row, List<String> uniqueFields) {
        StringBuilder sb = new StringBuilder();
        for (String field : uniqueFields) {
            sb.append(this.getCompareValue(row, field)).append("|");
        }
        return sb.toString();
    }

    /**
     * Adds one result entry row and returns whether it scored A; entry fields are named like
     * "Entry.Field" by display name and "entrykey.fieldkey" by number.
     */
    private boolean addResultRow(DynamicObjectCollection resultEntry, IDataEntityProperty entryProp,
                                 IDataEntityProperty midProp, String midFieldKey, String midValue, String bizValue) {
        DynamicObject row = resultEntry.addNew();
        // The localized display name is used when present; otherwise the raw field key is shown.
        String fieldName = midProp == null || midProp.getDisplayName() == null
                ? midFieldKey : midProp.getDisplayName().getLocaleValue();
        String fieldNumber = midFieldKey;
        if (entryProp != null) {
            String entryName = entryProp.getDisplayName() == null
                    ? entryProp.getName() : entryProp.getDisplayName().getLocaleValue();
            fieldName = entryName + "." + fieldName;
            fieldNumber = entryProp.getName() + "." + midFieldKey;
        }
        row.set("fieldname", fieldName);
        row.set("fieldnumber", fieldNumber);
        // Stored values are cut to their first 255 characters, but the score below is computed on
        // the full values.
        row.set("midtblfieldvalue", midValue.length() > 255 ? midValue.substring(0, 255) : midValue);
        row.set("bizfieldvalue", bizValue.length() > 255 ? bizValue.substring(0, 255) : bizValue);
        String fieldCpResult = this.calcFieldCpResult(midValue, bizValue);
        row.set("fieldcpresult", fieldCpResult);
        return "A".equals(fieldCpResult);
    }

    /**
     * Scores a field: A when both sides are empty or equal, B when both have different values, C
     * when exactly one side is empty. With trimming on, " a " and "a" score A; with trimming off
     * they score B; "" against "x" scores C.
     */
    private String calcFieldCpResult(String midValue, String bizValue) {
        String left = this.cpRuleTrim ? this.trimToEmpty(midValue) : this.convertNull(midValue);
        String right = this.cpRuleTrim ? this.trimToEmpty(bizValue) : this.convertNull(bizValue);
        boolean leftEmpty = HRStringUtils.isEmpty(left);
        boolean rightEmpty = HRStringUtils.isEmpty(right);
        if (leftEmpty && rightEmpty) {
            return "A";
        }
        if (!leftEmpty && !rightEmpty) {
            return HRStringUtils.equals(left, right) ? "A" : "B";
        }
        return "C";
    }

    private String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Turns any field value into comparable text; null objects and null values become "", so a
     * missing record and an empty field compare alike.
     */
    private String getCompareValue(DynamicObject dy, String fieldKey) {
        if (dy == null) {
            return "";
        }
        Object value = dy.get(fieldKey);
        if (value == null) {
            return "";
        }
        // Localized values are reduced to the text of the current locale.
        if (value instanceof OrmLocaleValue) {
            return this.convertNull(((OrmLocaleValue) value).getLocaleValue());
        }
        if (value instanceof ILocaleString) {
            return this.convertNull(((ILocaleString) value).getLocaleValue());
        }
        // A single basedata reference is compared by its number, falling back to its name and then
        // its primary key.
        if (value instanceof DynamicObject) {
            return this.getBasedataValue((DynamicObject) value);
        }
        // A multi-basedata value becomes the joined texts of its referenced records, for example
        // "A01,A02"; entries with no reference are skipped, so their order follows the collection.
        if (value instanceof MulBasedataDynamicObjectCollection) {
            List<String> values = new ArrayList<>();
            for (DynamicObject item : (MulBasedataDynamicObjectCollection) value) {
                DynamicObject basedata = item.getDynamicObject(MUL_BASEDATA_REF_FIELD);
                if (basedata == null) {
                    continue;
                }
                values.add(this.getBasedataValue(basedata));
            }
            return String.join(",", values);
        }
        // Dates are formatted to the second, so two values that differ only in milliseconds
        // compare as equal.
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        // Time fields hold seconds since midnight; for example 30600 is shown as 08:30:00. The
        // property is found by key in the source entity's field maps.
        IDataEntityProperty property = this.findFieldProperty(fieldKey);
        if (property instanceof TimeProp) {
            long timeLong = dy.getLong(fieldKey);
            LocalTime time = LocalTime.of(0, 0).plusSeconds(timeLong);
            return formatter.format(time);
        }
        return value.toString();
    }

    private String convertNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Looks in the header first, then in each entry in metadata order, and returns the first
     * property with this key, or null.
     */
    private IDataEntityProperty findFieldProperty(String fieldKey) {
        IDataEntityProperty property = this.billHeadFieldMap.get(fieldKey);
        if (property != null) {
            return property;
        }
        for (Map<String, IDataEntityProperty> entryFieldMap : this.billEntryFieldMap.values()) {
            property = entryFieldMap.get(fieldKey);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    /**
     * Prefers a non-empty number, then the localized or plain name, and finally the primary key as
     * text when there is no name.
     */
    private String getBasedataValue(DynamicObject basedata) {
        String number = basedata.getString("number");
        if (HRStringUtils.isNotEmpty(number)) {
            return number;
        }
        Object name = basedata.get("name");
        if (name instanceof ILocaleString) {
            return this.convertNull(((ILocaleString) name).getLocaleValue());
        }
        return name == null ? String.valueOf(basedata.getPkValue()) : name.toString();
    }


    /**
     * Groups the middle rows by a business-key string that the operation handle also uses, so the
     * key can be looked up against the queried target data.
     */
    private Map<String, List<DynamicObject>> getMidTblDataMap(DynamicObject[] midDys) {
        Map<String, List<DynamicObject>> midTblDataMap = new HashMap<>();
        // 唯一性映射
        IInitMidOpHandle midOpHandle = InitMidOpHandleFactory
                .getInitMidOpHandle(this.entityCode, this.dataCpInfo.getBussinessKey(), this.midTableNumber,
                        new HashMap<>(), new HashMap<>(), 0);
        // The handle turns the loaded rows into entity objects and also reports the entity's
        // uniqueness fields, which set the order of the parts of the key.
        Map<String, Object> bizDycMap = midOpHandle.handleData(midDys, null, null);
        LinkedHashSet<String> entityOnlyKeySet = midOpHandle.getEntityOnlyKeySet();
        List<DynamicObject> resultList = (List<DynamicObject>) bizDycMap.get("data");
        Map<String, String> importFieldMap = this.importTempDomainService.getImportFieldMap(this.midTableNumber);
        Map<String, String> baseDataImportPropMap = new HashMap<>();
        // For each header basedata key field, the property that the import template uses to
        // identify the referenced record is resolved once, before the rows are grouped.
        for (String uniqueField : entityOnlyKeySet) {
            IDataEntityProperty property = this.billHeadFieldMap.get(uniqueField);
            if (property instanceof BasedataProp) {
                String entityId = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
                String importProp = importFieldMap.get(uniqueField);
                importProp = HrdmDynamicObjectUtils.getImportProp(importProp, entityId);
                baseDataImportPropMap.put(uniqueField, importProp);
            }
        }
        resultList.stream().forEach(bizDyc -> {
            StringBuilder sb = new StringBuilder();
            // Each part of the key is followed by "|", for example "E001|ORG01|"; the field "bsed"
            // is left out of the key, and a missing basedata reference adds an empty part.
            for (String uniqueField : entityOnlyKeySet) {
                if (HRStringUtils.equals(uniqueField, "bsed")) {
                    continue;
                }
                IDataEntityProperty property = this.billHeadFieldMap.get(uniqueField);
                if (property instanceof BasedataProp) {
                    DynamicObject dyc = bizDyc.getDynamicObject(uniqueField);
                    if (dyc == null) {
                        sb.append("");
                    } else {
                        sb.append(bizDyc.getDynamicObject(uniqueField).getString(baseDataImportPropMap.get(uniqueField)));
                    }
                } else {
                    sb.append(bizDyc.getString(uniqueField));
                }
                sb.append("|");
            }
            String key = sb.toString();
            // Rows with the same key land in the same list, in the order the handle returned them.
            List<DynamicObject> dynList = midTblDataMap.getOrDefault(key, new ArrayList<>());
            dynList.add(bizDyc);
            midTblDataMap.put(key, dynList);
        });
        return midTblDataMap;
    }

    /**
     * 处理单据标识
     */
    private void handleBill() {
        // Reads the source entity's metadata once per task; every field lookup in this class uses
        // the maps filled here.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.entityCode);
        // 获取所有字段属性
        this.billHeadFieldMap = dataEntityType.getProperties().stream()
                .collect(Collectors.toMap(IMetadata::getName, pro -> pro, (prop1, pro2) -> pro2));
        // 分录属性
        List<IDataEntityProperty> entryPropList = dataEntityType.getProperties().stream()
                .filter(pro -> pro instanceof EntryProp)
                .collect(Collectors.toList());
        // An entity with no entries keeps all its properties in the header map, and the entry maps
        // stay empty.
        if (CollectionUtils.isEmpty(entryPropList)) {
            return;
        }
        // 分录字段按分录归集，并从表头字段中移除分录属性
        entryPropList.forEach(entryProp -> {
            HashMap<String, IDataEntityProperty> entryPropFieldMap = new HashMap<>();
            ((EntryProp) entryProp)
                    .getDynamicCollectionItemPropertyType()
                    .getProperties()
                    .stream()
                    // 排除 id 和 seq
                    .filter(pro -> !this.ENTRY_FILTER_FIELD.contains(pro.getName()))
                    .forEach(pro -> {
                        entryPropFieldMap.put(pro.getName(), pro);
                    });
            this.billEntryFieldMap.put(entryProp.getName(), entryPropFieldMap);
            this.entryPropMap.put(entryProp.getName(), entryProp);
            // Entry properties are removed from the header map so that an entry name is never
            // treated as a header field to compare.
            this.billHeadFieldMap.remove(entryProp.getName());
        });
    }
}
