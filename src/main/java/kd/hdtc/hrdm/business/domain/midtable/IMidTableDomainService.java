package kd.hdtc.hrdm.business.domain.midtable;

import com.google.common.collect.BiMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * MidTableDomainService
 *
 */
public interface IMidTableDomainService {

    /**
     * 根据“初始化模板”生成中间表的数据对象
     *
     * @param dataObj 操作的数据
     * @return 相关的结果
     */
    List<String> generate(DynamicObject dataObj);

    /**
     * 查询结果数量
     *
     * @param enNumber 实体标识
     * @param qFilters qFilter
     * @return 查询结果数量
     */
    int queryCount(String enNumber, QFilter[] qFilters);

    /**
     * 获取唯一性校验的组合后的id
     *
     * @param dateTimeFieldInDBSet 日期时间字段的库字段名
     * @param dataFieldInDBSet    数值及时间字段的库字段名
     * @param mulLangFieldInDBSet 多语言字段的库字段名
     * @param uniqueFields        唯一性字段，以,分隔
     * @param uniqueFieldsInDB    唯一性字段的库字段名，以,分隔
     * @param midTableNumber      中间表编码
     * @param taskId              任务id
     * @param notEmptyQFilter     唯一性字段不为空的过滤条件
     * @param dateFieldSet        日期字段的库字段名
     * @return 唯一组合id
     */
    Set<Long> queryUniqueFieldGroup(Set<String> dateTimeFieldInDBSet, Set<String> dataFieldInDBSet,
                                    Set<String> mulLangFieldInDBSet,
                                    String uniqueFields, String uniqueFieldsInDB,
                                    String midTableNumber, Long taskId,
                                    QFilter notEmptyQFilter, Set<String> dateFieldSet);

    /**
     * 获取唯一性校验的组合后的id
     *
     * @param dateTimeFieldInDBSet 日期时间字段的库字段名
     * @param dataFieldInDBSet    数值及时间字段的库字段名
     * @param mulLangFieldInDBSet 多语言字段的库字段名
     * @param uniqueFields        唯一性字段，以,分隔
     * @param uniqueFieldsInDB    唯一性字段的库字段名，以,分隔
     * @param midTableNumber      中间表编码
     * @param taskId              任务id
     * @param notEmptyQFilter     唯一性字段不为空的过滤条件
     * @param dateFieldSet        日期字段的库字段名
     * @return 唯一组合id
     */
    Set<Long> queryUniqueFieldSyncSucIdSet(Set<String> dateTimeFieldInDBSet, Set<String> dataFieldInDBSet,
                                                  Set<String> mulLangFieldInDBSet,
                                                  String uniqueFields, String uniqueFieldsInDB,
                                                  String midTableNumber, Long taskId,
                                                  QFilter notEmptyQFilter, Set<String> dateFieldSet);

    /**
     * 从数据库查询基础资料
     * @param entityType         基础数据标识
     * @param fieldValSet        取值集合
     * @param selectedProperties 查询的字段
     * @param importProp         基础数据字段的标识，如 name,number
     * @return                查询出基础资料的动态对象
     */
    List<DynamicObject> loadBaseDataFromDBByImportProp(String entityType, Set<String> fieldValSet, String selectedProperties, String importProp);

    /**
     * 获取中间表数据
     *
     * @param number  中间表编码
     * @param qFilter 查询条件
     * @return 数据内容
     */
    DynamicObject[] queryPageCollection(String number, QFilter[] qFilter);

    /**
     * 获取中间表数据
     *
     * @param number  中间表编码
     * @param selects 查询的字段
     * @param qFilter 查询条件
     * @return 数据内容
     */
    DynamicObject[] queryPageCollection(String number, String selects, QFilter[] qFilter);

    /**
     * 获取中间表数据
     *
     * @param number   中间表编码
     * @param selects  查询的字段
     * @param qFilter  查询条件
     * @param orderBy  排序
     * @param index    分页索引下标
     * @param pageSize 分页大小
     * @return 数据内容
     */
    DynamicObject[] queryPageCollection(String number, String selects, QFilter[] qFilter, String orderBy,
                                        int index, int pageSize);

    /**
     * 获取单据头编码别名
     *
     * @param midTableNumber 中间表编码
     * @return 单据头编码别名集合
     */
    Set<String> getBillHeadNumberAlias(String midTableNumber);

    /**
     * 根据中间表获取中间表映射关系
     *
     * @param midTableNumber 中间表的编码
     * @return 中间表和目标实体的字段映射关系
     */
    Map<String, String> getMidTableAndEntityMappingWithoutName(String midTableNumber);

    /**
     * 根据中间表获取中间表映射关系
     *
     * @param midTableNumber 中间表的编码
     * @return 中间表和目标实体的字段映射关系
     */
    Map<String, String> getMidTableAndEntityMapping(String midTableNumber);

    /**
     * 根据中间表获取中间表映射关系
     *
     * @param midTableNumber 中间表的编码
     * @param containsBasedataName 是否包含基础资料名称字段
     * @return 中间表和目标实体的字段映射关系
     */
    BiMap<String, String> getMidTableAndEntityMapping(String midTableNumber, boolean containsBasedataName);

    /**
     * 将中间表数据更新为废弃状态
     *
     * @param dyList          要修改的集合
     * @param midTblNumber 中间表编码
     */
    void updateMidForDisuse(List<DynamicObject> dyList, String midTblNumber);

    /**
     * 获取中间表的数据状态信息
     *
     * @param midTableNumber 中间表编码
     * @param primaryKeyValues 所选数据的主键
     * @return 结果信息
     */
    String getMidTableDataStatusCheckResult(String midTableNumber, Object[] primaryKeyValues);

    /**
     * 获取问题数据的主键id集合
     *
     * @param midTableNumber  中间表编码
     * @param qFilter         查询条件
     * @return 问题数据的主键id
     */
    Set<Long> getErrorDataPkIdSet(String midTableNumber, QFilter qFilter);

    /**
     * 获取中间表数据信息
     *
     * @param midTableNumber  中间表编码
     * @param queryFilter     过滤条件
     * @param selectField     查询的字段，以，分隔
     * @return 查询的数据
     */
    DynamicObject[] queryData(String midTableNumber, QFilter[] queryFilter, String selectField);

    /**
     * 保存数据
     *
     * @param midTable 中间表编码
     * @param needSaveArr 要保存的数据
     */
    void save(String midTable, DynamicObject[] needSaveArr);
}
