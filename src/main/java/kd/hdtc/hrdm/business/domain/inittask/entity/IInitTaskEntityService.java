/*
 * Declares reads of hrdm_inittask records: one task by id with caller-chosen fields, or several
 * tasks by a list of ids.
 */
package kd.hdtc.hrdm.business.domain.inittask.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 空表：hrdm_inittask
 *
 */
public interface IInitTaskEntityService extends IBaseEntityService {

    DynamicObject getTaskById(String selectProperties, long taskId);

    DynamicObject[] getTaskByIds(List<Long> taskIds);
}
