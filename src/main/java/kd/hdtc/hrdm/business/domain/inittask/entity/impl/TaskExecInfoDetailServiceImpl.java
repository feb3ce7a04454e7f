/*
 * Binds the base entity service to hrdm_taskexecinfodetail; it adds no methods, so every read and
 * write comes from the inherited base class.
 */
package kd.hdtc.hrdm.business.domain.inittask.entity.impl;

import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.inittask.entity.ITaskExecInfoDetailService;

/**
 * 空表：hrdm_taskexecinfodetail
 *
 */
public class TaskExecInfoDetailServiceImpl extends AbstractBaseEntityService  implements ITaskExecInfoDetailService {
    public TaskExecInfoDetailServiceImpl() {
        super("hrdm_taskexecinfodetail");
    }
}
