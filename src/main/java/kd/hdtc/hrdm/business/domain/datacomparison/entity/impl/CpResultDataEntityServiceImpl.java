/*
 * Binds the shared base entity service to the hrdm_cpresultdata entity, so inherited save and
 * count calls act on comparison result rows.
 */
package kd.hdtc.hrdm.business.domain.datacomparison.entity.impl;

import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.datacomparison.entity.ICpResultDataEntityService;

/**
 * 数据比对实体服务实现类
 **/
public class CpResultDataEntityServiceImpl extends AbstractBaseEntityService implements ICpResultDataEntityService {
    public CpResultDataEntityServiceImpl() {
        super("hrdm_cpresultdata");
    }
}
