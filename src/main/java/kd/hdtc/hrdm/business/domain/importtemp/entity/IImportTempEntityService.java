package kd.hdtc.hrdm.business.domain.importtemp.entity;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * hrdm_importtemp
 * 导入模板实体服务
 * Entity number:    hrdm_importtemp
 */
public interface IImportTempEntityService extends IBaseEntityService {


    /**
     * 判断key=value是否在数据库中存在
     * @param key 查询关键字
     * @param value 查询值
     * @param pkId 过滤当前记录的ID
     * @param enableStatus 启禁用状态,null表示忽略该查询条件
     * @return 是否存在
     */
    boolean isInDb(String key, String value, Long pkId, String enableStatus);

    /**
     * 根据模板Id获取模板信息
     * @param selectProperties 查询字段
     * @param ids 模板Id
     * @return 模板信息
     */
    List<DynamicObject> queryByIds(String selectProperties, Set<Long> ids);


    /**
     * 查询包含中间表下层级字段的中间表数据
     * @param needGenerateIdList 模板Id
     * @return 中间表数据
     */
    DynamicObject[] getMidTableEntryDetail(List<Long> needGenerateIdList);
    /**
     * 查询包含中间表字段的中间表数据
     * @param needGenerateIdList 模板Id
     * @return 中间表数据
     */
    DynamicObject[] getMidTableField(List<Long> needGenerateIdList);

    /**
     * 获取所有模板的中间表判断信息
     * @return 模板数据
     */
    DynamicObject[] getAllTemplateJudgeInfo();

    /**
     * 根据应用范围编码获取启用模板的中间表
     * @param number 应用范围编码
     * @return 模板数据
     */
    DynamicObject[] getDataByAppScopeNumber(String number);

    /**
     * 获取数据集的模板
     * @param number 应用范围编码
     * @return 模板数据
     */
    DynamicObject[] getTemplateListByAppScope(String number);
}
