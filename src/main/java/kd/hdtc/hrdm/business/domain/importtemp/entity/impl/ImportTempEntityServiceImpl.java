/*
 * Reads records of the hrdm_importtemp entity through the base entity service, which the
 * constructor binds to that entity number. Each method builds a QFilter, may narrow it by the
 * enable flag or by an id exclusion, and passes it to the inherited query, isExists or
 * loadDynamicObjectArray call. The field-list constants decide which columns come back, including
 * tree-entry subfields. No state is held beyond those constants.
 */
package kd.hdtc.hrdm.business.domain.importtemp.entity.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.importtemp.entity.IImportTempEntityService;

/**
 * @desc 单据模型相关类
 */
public class ImportTempEntityServiceImpl extends AbstractBaseEntityService implements IImportTempEntityService {

    /**
     * 中间表数据子分录
     */
    private final static String MIDDLE_TABLE_ENTRY_FIELD =
            "id,intermediatetable,treeentryentity.numberalias, treeentryentity.isimport, treeentryentity.ismustinput,"
                    + "treeentryentity.importprop, treeentryentity.entitydescription";

    /**
     * 中间表数据
     */
    private final static String MIDDLE_TABLE_FIELD = "id, intermediatetable";

    /**
     * 中间表数据
     */
    private final static String JUDGE_MIDDLE_TABLE_MIDIFY_FIELD = "id, number, intermediatetable, entityobjscope.number, "
            + "generatetabletime";

    public ImportTempEntityServiceImpl() {
        // Every inherited query, exists check and load in this class runs against this entity
        // number.
        super("hrdm_importtemp");
    }

    @Override
    public boolean isInDb(String key, String value, Long pkId, String enableStatus) {
        QFilter qFilter = new QFilter(key, "=", value);
        // A null enableStatus leaves the enable column out of the check, so disabled records also
        // count as matches.
        if (null != enableStatus) {
            qFilter.and(new QFilter("enable", "=", enableStatus));
        }
        // Excludes the given record: key number, value A01 and pkId 5 return true only when a
        // record other than id 5 has number A01. A null or zero pkId adds no exclusion.
        if (null != pkId && 0 != pkId) {
            qFilter.and(new QFilter("id", "!=", pkId));
        }
        return isExists(qFilter);
    }

    @Override
    public List<DynamicObject> queryByIds(String selectProperties, Set<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] query = query(selectProperties, new QFilter[]{qFilter});
        // Copies the queried array into a list to match the interface's List return type.
        return Arrays.stream(query).collect(Collectors.toList());
    }

    /**
     * 根据模板ID查询中间表信息
     *
     * @param needGenerateIdList 模板ID
     * @return 中间表信息
     */
    @Override
    public DynamicObject[] getMidTableEntryDetail(List<Long> needGenerateIdList) {
        QFilter idQFilter = new QFilter("id", "in", needGenerateIdList);
        return query(MIDDLE_TABLE_ENTRY_FIELD, idQFilter.toArray());
    }

    /**
     * 根据模板ID查询中间表信息
     *
     * @param needGenerateIdList 模板ID
     * @return 中间表信息
     */
    @Override
    public DynamicObject[] getMidTableField(List<Long> needGenerateIdList) {
        QFilter idQFilter = new QFilter("id", "in", needGenerateIdList);
        return query(MIDDLE_TABLE_FIELD, idQFilter.toArray());
    }

    /**
     * 获取所有的模板信息
     * @return 模板信息
     */
    @Override
    public DynamicObject[] getAllTemplateJudgeInfo() {
        // A null filter array applies no condition, so every template is read.
        return query(JUDGE_MIDDLE_TABLE_MIDIFY_FIELD, null);
    }

    /**
     * 根据应用范围编码获取启用模板的中间表
     * @param number 应用范围编码
     * @return 模板数据
     */
    @Override
    public DynamicObject[] getDataByAppScopeNumber(String number) {
        QFilter qFilter = new QFilter("entityobjscope.number", "=", number);
        // Only templates whose enable value is '1' are returned.
        qFilter.and(new QFilter("enable", "=", '1'));
        return query("intermediatetable", qFilter.toArray());
    }

    /**
     * 获取数据集的模板
     * @param number 应用范围编码
     * @return 模板数据
     */
    @Override
    public DynamicObject[] getTemplateListByAppScope(String number) {
        QFilter qFilter = new QFilter("entityobjscope.number", "=", number);
        qFilter.and(new QFilter("enable", "=", '1'));
        // Uses the same filter as getDataByAppScopeNumber, but loads whole objects instead of only
        // the intermediatetable field.
        return loadDynamicObjectArray(qFilter.toArray());
    }
}
