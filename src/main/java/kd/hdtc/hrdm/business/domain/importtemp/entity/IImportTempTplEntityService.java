package kd.hdtc.hrdm.business.domain.importtemp.entity;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * hrdm_importtemptpl
 * IImportTempTplEntityService
 * Entity number:    hrdm_importtemptpl
 */
public interface IImportTempTplEntityService extends IBaseEntityService {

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

    /**
     * 根据中间表简称获取模板数据
     * @return DynamicObject
     */
    DynamicObject getInitTemplateByMidNumber(String midNumber);

    /**
     * 根据中间表简称获取模板数据
     * @param selectProperties  字段
     * @param midNumber midNumber
     * @return DynamicObject
     */
    DynamicObject getInitTemplateByMidNumber(String selectProperties, String midNumber);

    /**
     * 根据数据板块和版本查询
     * @param bizSubAreaId bizSubAreaId
     * @param sourceSysVersionId sourceSysVersionId
     * @return DynamicObject[]
     */
    DynamicObject[] queryByBizSubArea(Collection<Object> bizSubAreaId, Object sourceSysVersionId);

}
