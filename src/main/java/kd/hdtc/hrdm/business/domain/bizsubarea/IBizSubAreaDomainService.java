/*
 * Domain-level contract for business sub-areas: reading application scope, checking a value for
 * duplicates with an optional record to exclude, listing sub-areas in full or by id, and listing
 * HR business fields.
 */
package kd.hdtc.hrdm.business.domain.bizsubarea;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务子领域
 */
public interface IBizSubAreaDomainService {


    DynamicObject[] getAppScopeById(Object id);

    DynamicObject[] getAppScope();

    /**
     * @param pkId  根据业务领域id判断排除当前业务领域
     *              根据业务领域number判断排除为空
     */
    boolean isInDb(String key, String value, Long pkId);

    /**
     * 获取所有启用业务子领域的业务领域分录
     */
    DynamicObject[] getSubBizAreaCol();

    /**
     * 根据id批量查询
     */
    DynamicObject[] getSubBizAreaCol(Set<Long> idSet);

    /**
     * 获取所有可用的人力业务字段
     */
    DynamicObject[] getHrBusinessField();

}
