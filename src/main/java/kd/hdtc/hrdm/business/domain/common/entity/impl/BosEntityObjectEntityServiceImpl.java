/*
 * Queries the "bos_entityobject" records by number through the base entity service, reading only
 * id, name and number. The single lookup returns one record, and the list lookup returns a map
 * from number to record.
 */
package kd.hdtc.hrdm.business.domain.common.entity.impl;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.common.entity.IBosEntityObjectEntityService;

/**
 * describe: 元数据对象接口实现<br>
 *
 */
public class BosEntityObjectEntityServiceImpl extends AbstractBaseEntityService implements IBosEntityObjectEntityService {

    public BosEntityObjectEntityServiceImpl() {
        // Binds every query inherited from the base service to the "bos_entityobject" entity.
        super("bos_entityobject");
    }

    /**
     * 查询字段
     */
    private static final String SELECT_COMMON_FIELDS =
            String.join(",", "id", "name", "number");

    @Override
    public DynamicObject queryOneByNumber(String entityNumber) {
        QFilter numberFilter = new QFilter("number", "=", entityNumber);
        // Returns one record, or whatever queryOne gives when no row has that number.
        return queryOne(SELECT_COMMON_FIELDS, new QFilter[]{numberFilter});
    }

    @Override
    public Map<String, DynamicObject> queryOneByNumberList(List<String> entityNumberList) {
        // A single "in" filter fetches every number in one query.
        QFilter numberFilter = new QFilter("number", "in", entityNumberList);
        DynamicObject[] dys = query(SELECT_COMMON_FIELDS, new QFilter[]{numberFilter});
        // Numbers with no matching record are simply absent from the map; if two records shared a
        // number, the later one in the result would replace the earlier.
        Map<String, DynamicObject> numberDyMap = Maps.newHashMapWithExpectedSize(dys.length);
        for (DynamicObject dy : dys) {
            numberDyMap.put(dy.getString("number"), dy);
        }
        return numberDyMap;
    }
}
