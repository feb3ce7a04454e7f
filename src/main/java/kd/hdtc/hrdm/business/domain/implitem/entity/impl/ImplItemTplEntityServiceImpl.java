/*
 * Loads implementation item templates from hrdm_implitemtpl for a set of business sub-areas
 * limited to one source system version, returning full objects rather than a property subset.
 */
package kd.hdtc.hrdm.business.domain.implitem.entity.impl;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.implitem.entity.IImplItemTplEntityService;

public class ImplItemTplEntityServiceImpl extends AbstractBaseEntityService implements IImplItemTplEntityService {

    public ImplItemTplEntityServiceImpl() {
        super("hrdm_implitemtpl");
    }

    @Override
    public DynamicObject[] queryByBizSubArea(Collection<Object> subAreas, Object sourceSysVersionId) {
        // A null or empty sub-area collection returns an empty array without querying.
        if (subAreas == null || subAreas.isEmpty()) {
            return new DynamicObject[]{};
        }
        //按业务子领域和来源系统版本获取实施项目模板
        final QFilter qFilter = new QFilter("bizsubarea", "in", subAreas);
        // The single version id is wrapped in a list so it can be matched through the
        // sourcesysversion.fbasedataid path with an in condition.
        qFilter.and(new QFilter("sourcesysversion.fbasedataid", "in", Collections.singletonList(sourceSysVersionId)));
        return loadDynamicObjectArray(qFilter.toArray());
    }
}
