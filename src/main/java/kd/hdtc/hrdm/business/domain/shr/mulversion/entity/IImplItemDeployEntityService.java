/*
 * Data access contract for deployment-confirmation records: reading every record with chosen
 * fields, or the single record tied to one source version, while saving comes from
 * IBaseEntityService.
 */
package kd.hdtc.hrdm.business.domain.shr.mulversion.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IImplItemDeployEntityService extends IBaseEntityService {
    /**
     * 获取所有部署确认数据
     *
     * @param selectProperties 字段
     * @return 部署确认数据
     */
    DynamicObject[] queryAllImplItemDeploy(String selectProperties);

    /**
     * 根据多维版本ID查询已有部署数据
     *
     * @param sourceSysVersionId 多维版本ID
     * @return 已有部署数据 没有返回 null
     */
    DynamicObject queryBySourceSysVersion(Object sourceSysVersionId);
}
