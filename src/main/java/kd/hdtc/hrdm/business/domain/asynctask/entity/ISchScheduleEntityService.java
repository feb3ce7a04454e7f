/*
 * Declares the entry point that starts the middle-table generation job.
 */
package kd.hdtc.hrdm.business.domain.asynctask.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface ISchScheduleEntityService extends IBaseEntityService {

    void executeMiddleJob();
}
