/*
 * Declares domain lookups of entity-object records by number: a single number, or a list of
 * numbers mapped to their records.
 */
package kd.hdtc.hrdm.business.domain.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * describe: 元数据对象接口<br>
 *
 */
public interface IBosEntityObjectDomainService {

    DynamicObject queryOneByNumber(String entityNumber);

    Map<String, DynamicObject> queryOneByNumberList(List<String> entityNumberList);

}
