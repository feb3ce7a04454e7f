/*
 * Declares the domain operations around initial import templates and the intermediate tables they
 * feed. Callers look templates up by id, by intermediate table number (optionally with a form id
 * or a field list) or by form id and range number, and read per-table maps of default values,
 * import field mappings and keep-original-value flags. Further methods collect intermediate table
 * field templates for generation, check existence by filter or by a value in a named table column,
 * and persist a single object through saveOne.
 */
package kd.hdtc.hrdm.business.domain.importtemp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.orm.query.QFilter;

/**
 * Most lookups return platform DynamicObject rows or arrays rather than typed beans, so callers
 * read fields by key. queryOne is overloaded: the Long form takes an id and the String form takes
 * a mid table number, so the argument's static type chooses the lookup. getInitTemplateByMidNumber
 * likewise has a one-argument form and one that also takes the fields to select, while
 * getInitTemplateOrTplByMidNumber also needs a form id. Field template keys can be had either from
 * template ids or from already loaded field rows, and filterEntityItems narrows the items of a
 * given MainEntityType.
 */
public interface IImportTempDomainService {

    /**
     * 过滤实体字段
     *
     * @param entityType 实体type
     * @return List<EntityItem < ?>>
     */
    List<EntityItem<?>> filterEntityItems(MainEntityType entityType);

    /**
     * 是否数据库中存在
     *
     * @param key          查询关键字
     * @param value        查询值
     * @param pkId         过滤当前记录的ID
     * @param enableStatus 启禁用状态,null表示忽略该查询条件
     * @return boolean
     */
    boolean isInDb(String key, String value, Long pkId, String enableStatus);

    /**
     * 根据ids获取
     *
     * @param selectProperties 查询字段
     * @param idSet        id集合
     * @return 导入模板
     */
    List<DynamicObject> queryByIds(String selectProperties, Set<Long> idSet);

    /**
     * 获取中间表字段模板key
     *
     * @param midTableFieldTempIds 中间表字段模板id
     * @return Map<String, String> 中间表字段模板key
     */
    Map<String, String> getGenerateFieldTemplateKey(List<Long> midTableFieldTempIds);

    /**
     * 根据中间表字段数据获取中间表字段模板key
     *
     * @param midTableField 中间表字段集合
     * @return Map<String, String> 中间表字段模板key
     */
    Map<String, String> getGenerateFieldTemplateKeyByDyc(List<DynamicObject> midTableField);

    /**
     * 是否存在
     *
     * @param qFilter qFilter
     * @return boolean
     */
    boolean isExists(QFilter qFilter);

    /**
     * 根据id查询一个
     *
     * @param selectField  查询字段
     * @param id           id
     * @return {@link DynamicObject}
     */
    DynamicObject queryOne(String selectField, Long id);

    /**
     * 查询一个
     *
     * @param selectField  查询字段
     * @param midTblNumber 中间表编号
     * @return {@link DynamicObject}
     */
    DynamicObject queryOne(String selectField, String midTblNumber);

    /**
     * 保存一个
     *
     * @param dataEntity 数据实体
     */
    void saveOne(DynamicObject dataEntity);

    /**
     * 获取需要生成中间表信息
     *
     * @param selectField 查询字段
     * @param needGenerateIdList 模板id
     * @return 中间表字段模板列表
     */
    DynamicObject[] getNeedGenerateMiddleTableInfo(String selectField, List<Long> needGenerateIdList);

    /**
     * 获取中间表字段信息
     *
     * @param initTplId 块-实施模板
     * @return 中间表字段模板列表
     */
    DynamicObject[] getMidTableField(List<Long> initTplId);

    /**
     * 获取所有中间表判断信息
     *
     * @return 实施项目模板列表
     */
    DynamicObject[] getAllTemplateJudgeInfo();

    /**
     * 按表单标识和应用范围编码获得数据
     *
     * @param formId 表单标识
     * @param sceneRangeNumber 场景范围编码
     * @return {@link DynamicObject[]}
     */
    DynamicObject[] getDataByAppScopeNumber(String formId, String sceneRangeNumber);

    /**
     * 获取模板列表通过应用场景
     *
     * @param formId           表单标识
     * @param sceneRangeNumber 范围编码
     * @return {@link DynamicObject[]}
     */
    DynamicObject[] getTemplateListByAppScope(String formId, String sceneRangeNumber);

    /**
     * 按中间表编号获取初始模板
     *
     * @param middleTermNumber 中间表编号
     * @return {@link DynamicObject}
     */
    DynamicObject getInitTemplateByMidNumber(String middleTermNumber);

    /**
     * 按中间表编号和查询字段获取初始模板
     *
     * @param selectProperties 查询字段
     * @param middleTermNumber 中间表编号
     * @return {@link DynamicObject}
     */
    DynamicObject getInitTemplateByMidNumber(String selectProperties, String middleTermNumber);

    /**
     * 按表单标识和中间表编号获取初始模板或模板
     *
     * @param formId           表单标识
     * @param middleTermNumber 中间表编号
     * @return {@link DynamicObject}
     */
    DynamicObject getInitTemplateOrTplByMidNumber(String formId, String middleTermNumber);

    /**
     * 获取初始模板默认值映射
     *
     * @param middleTermNumer 中间表编号
     * @return {@link Map}<{@link String}, {@link String}>
     */
    Map<String, String> getInitTempDefaultValueMap(String middleTermNumer);

    /**
     * 获得导入字段映射
     *
     * @param middleTermNumer 中间表编号
     * @return {@link Map}<{@link String}, {@link String}>
     */
    Map<String, String> getImportFieldMap(String middleTermNumer);

    /**
     * 得到保持原始值映射
     *
     * @param middleTermNumber 中间表编号
     * @return {@link Map}<{@link String}, {@link Boolean}>
     */
    Map<String, Boolean> getIsKeepOriginalValueMap(String middleTermNumber);

}
