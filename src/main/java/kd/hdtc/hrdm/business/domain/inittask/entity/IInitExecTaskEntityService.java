/*
 * Declares the lookup of a single hrdm_exectask record by its id, on top of the shared base entity
 * service.
 */
package kd.hdtc.hrdm.business.domain.inittask.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 空表：hrdm_exectask
 *
 */
public interface IInitExecTaskEntityService extends IBaseEntityService {
    DynamicObject getExecTaskById(Long id);

}
