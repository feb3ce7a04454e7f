package kd.hdtc.hrdm.business.domain.datacomparison.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 执行任务实体服务接口
 **/
public interface ICpExecTaskEntityService extends IBaseEntityService {
}
