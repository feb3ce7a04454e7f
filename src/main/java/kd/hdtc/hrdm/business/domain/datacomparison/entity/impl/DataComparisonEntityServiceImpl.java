/*
 * Binds the shared base entity service to the hrdm_datacomparison entity, so inherited load and
 * save calls act on comparison header records.
 */
package kd.hdtc.hrdm.business.domain.datacomparison.entity.impl;

import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.datacomparison.entity.IDataComparisonEntityService;

/**
 * 数据比对实体服务实现类
 **/
public class DataComparisonEntityServiceImpl extends AbstractBaseEntityService implements IDataComparisonEntityService {
    public DataComparisonEntityServiceImpl() {
        super("hrdm_datacomparison");
    }
}
