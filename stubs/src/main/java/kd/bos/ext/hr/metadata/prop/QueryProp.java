// Stand-in for the platform API.
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.BasedataProp;

/** A reference to a query entity. */
public class QueryProp extends BasedataProp implements IQueryProp {

    public QueryProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }
}
