/*
 * Declares the domain operations around initial import templates and the intermediate tables they
 * feed. Callers look templates up by id, by intermediate table number (optionally with a domain
 * number) or by application scene and range numbers, and read per-table maps of default values,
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
 * a filter string, so the argument's static type chooses the lookup. getInitTemplateByMidNumber
 * likewise has a one-argument form and one that also takes a domain number, while
 * getInitTemplateOrTplByMidNumber always needs both. Field template keys can be had either from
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
     * @param tableNumber  表名
     * @param numberColumn number列名
     * @param id           ID
     * @param fieldValue   值
     * @return boolean
     */
    boolean isInDb(String tableNumber, String numberColumn, Long id, String fieldValue);

    /**
     * 根据ids获取
     *
     * @param entityNumber 实体标识
     * @param idSet        id集合
     * @return 导入模板
     */
    List<DynamicObject> queryByIds(String entityNumber, Set<Long> idSet);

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
     * @param entityNumber 实体标识
     * @param qFilter      id
     * @return {@link DynamicObject}
     */
    DynamicObject queryOne(String entityNumber, Long qFilter);

    /**
     * 查询一个
     *
     * @param entityNumber 实体标识
     * @param qFilter      过滤字符串
     * @return {@link DynamicObject}
     */
    DynamicObject queryOne(String entityNumber, String qFilter);

    /**
     * 保存一个
     *
     * @param dataEntity 数据实体
     */
    void saveOne(DynamicObject dataEntity);

    /**
     * 获取需要生成中间表信息
     *
     * @param entityNumber 单据标识
     * @param midTableId   中间表id
     * @return 中间表字段模板列表
     */
    DynamicObject[] getNeedGenerateMiddleTableInfo(String entityNumber, List<Long> midTableId);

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
     * 按应用场景编号应用范围编码获得数据
     *
     * @param sceneAppNumber 场景应用编号
     * @param sceneRangeNumber 场景范围编码
     * @return {@link DynamicObject[]}
     */
    DynamicObject[] getDataByAppScopeNumber(String sceneAppNumber, String sceneRangeNumber);

    /**
     * 获取模板列表通过应用场景
     *
     * @param sceneAppNumber   应用程序编号
     * @param sceneRangeNumber 范围编码
     * @return {@link DynamicObject[]}
     */
    DynamicObject[] getTemplateListByAppScope(String sceneAppNumber, String sceneRangeNumber);

    /**
     * 按中间表编号获取初始模板
     *
     * @param middleTermNumber 中间表编号
     * @return {@link DynamicObject}
     */
    DynamicObject getInitTemplateByMidNumber(String middleTermNumber);

    /**
     * 按中间表编号和领域编号获取初始模板
     *
     * @param middleTermNumber 中间表编号
     * @param domainNumber     领域编号
     * @return {@link DynamicObject}
     */
    DynamicObject getInitTemplateByMidNumber(String middleTermNumber, String domainNumber);

    /**
     * 按中间表编号和领域编号获取初始模板或模板
     *
     * @param middleTermNumber 中间表编号
     * @param domainNumber     领域编号
     * @return {@link DynamicObject}
     */
    DynamicObject getInitTemplateOrTplByMidNumber(String middleTermNumber, String domainNumber);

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
