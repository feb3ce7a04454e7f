/*
 * Gives inherited base-entity operations on entity hrdm_verrecord, whose hrversion and createtime
 * fields the schedule service reads and writes.
 */
package kd.hdtc.hrdm.business.domain.asynctask.entity.impl;

import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.asynctask.entity.IVerRecordEntityService;

public class VerRecordEntityServiceImpl extends AbstractBaseEntityService implements IVerRecordEntityService {
    public VerRecordEntityServiceImpl() {
        super("hrdm_verrecord");
    }


}
