/*
 * Reads integration schema records from the isc_metadata_schema entity, matching each record's
 * full_name against a set of names.
 */
package kd.hdtc.hrdm.business.application.external.entity.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.application.external.entity.IIscSchemaEntityService;

public class IscSchemaEntityServiceImpl extends AbstractBaseEntityService implements IIscSchemaEntityService {

    public IscSchemaEntityServiceImpl() {
        // The entity name passed to the base class fixes which entity every query in this class
        // reads.
        super("isc_metadata_schema");
    }

    @Override
    public DynamicObject[] querySchemaByNumbers(Set<String> numberSet) {
        // The set given by the caller is matched against full_name, and "full_name" is also passed
        // to query as its first argument.
        QFilter qFilter = new QFilter("full_name", "in", numberSet);
        return this.query("full_name", new QFilter[]{qFilter});
    }
}
