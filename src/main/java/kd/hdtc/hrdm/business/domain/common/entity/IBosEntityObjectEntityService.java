/*
 * Declares the entity-level lookups on entity-object records by number, building on the shared
 * base entity service contract.
 */
package kd.hdtc.hrdm.business.domain.common.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * describe: 元数据对象接口<br>
 *
 */
public interface IBosEntityObjectEntityService extends IBaseEntityService {

    DynamicObject queryOneByNumber(String entityNumber);

    Map<String, DynamicObject> queryOneByNumberList(List<String> entityNumberList);

}
