/*
 * Contract for deploying the templates chosen on a page into working records, and for checking
 * whether any deployment record exists.
 */
package kd.hdtc.hrdm.business.domain.shr.mulversion;

import kd.bos.dataentity.entity.DynamicObject;

public interface IImplItemDeployDomainService {

    /**
     * 指定多维版本 + 业务细分下部署确认的模板
     *
     * @param pageData 页面数据
     */
    void deployTemplate(DynamicObject pageData);

    /**
     * 检查是否存在部署确认数据
     * @return true 存在部署确认数据 否则 false
     */
    boolean existImplItemDeploy();
}
