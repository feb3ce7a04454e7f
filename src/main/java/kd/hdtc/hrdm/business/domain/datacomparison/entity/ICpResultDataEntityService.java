package kd.hdtc.hrdm.business.domain.datacomparison.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 数据比对实体服务接口类
 **/
public interface ICpResultDataEntityService extends IBaseEntityService {
}
