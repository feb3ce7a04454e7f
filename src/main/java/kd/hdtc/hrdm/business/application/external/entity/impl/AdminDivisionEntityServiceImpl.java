/*
 * Looks up administrative division records in the bd_admindivision entity by matching their number
 * exactly.
 */
package kd.hdtc.hrdm.business.application.external.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.application.external.entity.IAdminDivisionEntityService;

public class AdminDivisionEntityServiceImpl extends AbstractBaseEntityService implements IAdminDivisionEntityService {

    public AdminDivisionEntityServiceImpl() {
        // The entity name passed to the base class fixes which entity every query in this class
        // reads.
        super("bd_admindivision");
    }

    @Override
    public DynamicObject queryAdminDivisionByNumber(String number) {
        QFilter numberFilter = new QFilter("number", "=", number);
        // The filter is an exact match on number, and the string "country" is passed to queryOne
        // as its first argument.
        return queryOne("country", new QFilter[]{numberFilter});
    }
}
