/*
 * Binds the shared base entity service to the hrdm_cpexectask entity, so inherited save, query and
 * count calls act on execution task records.
 */
package kd.hdtc.hrdm.business.domain.datacomparison.entity.impl;

import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.datacomparison.entity.ICpExecTaskEntityService;

/**
 * 执行任务实体服务实现类
 **/
public class CpExecTaskEntityServiceImpl extends AbstractBaseEntityService implements ICpExecTaskEntityService {
    public CpExecTaskEntityServiceImpl() {
        super("hrdm_cpexectask");
    }


}
