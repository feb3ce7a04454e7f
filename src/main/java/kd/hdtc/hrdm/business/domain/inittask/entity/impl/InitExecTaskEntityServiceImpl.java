/*
 * Binds the base entity service to hrdm_exectask and fetches one execution-task record by id
 * through an id-equality filter.
 */
package kd.hdtc.hrdm.business.domain.inittask.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.inittask.entity.IInitExecTaskEntityService;

/**
 * 空表：hrdm_exectask
 *
 */
public class InitExecTaskEntityServiceImpl extends AbstractBaseEntityService implements IInitExecTaskEntityService {
    public InitExecTaskEntityServiceImpl() {
        super("hrdm_exectask");
    }

    @Override
    public DynamicObject getExecTaskById(Long id) {
        DynamicObject[] sysExecTasks = loadDynamicObjectArray(new QFilter("id", QCP.equals, id).toArray());
        // No match gives null rather than an empty object, so callers must check the result;
        // otherwise the first loaded record is returned.
        if (sysExecTasks == null || sysExecTasks.length == 0) {
            return null;
        }
        return sysExecTasks[0];
    }

}
