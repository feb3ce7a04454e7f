package kd.hdtc.hrdm.business.domain.inittask.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 空表：hrdm_taskexecinfodetail
 *
 */
public interface ITaskExecInfoDetailService extends IBaseEntityService {

}
