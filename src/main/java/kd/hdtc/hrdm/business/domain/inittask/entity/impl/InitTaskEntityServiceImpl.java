/*
 * Binds the base entity service to hrdm_inittask and reads initialisation tasks, either one by id
 * with caller-chosen fields or many by an id list with a fixed field set.
 */
package kd.hdtc.hrdm.business.domain.inittask.entity.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.inittask.entity.IInitTaskEntityService;

/**
 * 空表：hrdm_inittask
 *
 */
public class InitTaskEntityServiceImpl extends AbstractBaseEntityService implements IInitTaskEntityService {

    public InitTaskEntityServiceImpl() {
        super("hrdm_inittask");
    }

    @Override
    public DynamicObject getTaskById(String selectProperties, long id) {
        return query(selectProperties, Long.valueOf(id));
    }

    @Override
    public DynamicObject[] getTaskByIds(List<Long> taskIds) {
        // Batch lookups always load just these four fields, whatever the caller needs.
        String selectProperties = "id,name,number,taskleader";
        QFilter qFilter = new QFilter("id", QCP.in, taskIds);

        DynamicObject[] result = this.query(selectProperties, qFilter.toArray());
        // An empty result becomes a new zero-length array, so callers can loop over it directly.
        if(ObjectUtils.isEmpty(result)){
            return new DynamicObject[0];
        }else{
            return result;
        }
    }
}
