/*
 * Answers implementation item queries against the hrdm_implitem entity by building QFilters and
 * passing them to the inherited query method.
 */
package kd.hdtc.hrdm.business.domain.implitem.entity.impl;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.implitem.entity.IImplItemEntityService;
import kd.hdtc.hrdm.common.util.QFilterUtils;

public class ImplItemEntityServiceImpl extends AbstractBaseEntityService implements IImplItemEntityService {

    public ImplItemEntityServiceImpl() {
        // Binds every inherited query to the hrdm_implitem entity.
        super("hrdm_implitem");
    }

    @Override
    public DynamicObject[] queryAllEnableImplItem(String selectProperties) {
        // Requires the enable field to equal "1", combined with the shared condition from
        // QFilterUtils.getEnableQFilter().
        final QFilter qFilter = new QFilter("enable", "=", "1");
        return query(selectProperties, new QFilter[]{qFilter, QFilterUtils.getEnableQFilter()});
    }

    @Override
    public DynamicObject[] queryByBizSubArea(String selectProperties, Set<Long> subAreaIDSet) {
        // Matches items whose bizsubarea is in the given id set, with the same shared enable
        // condition added.
        final QFilter qFilter = new QFilter("bizsubarea", "in", subAreaIDSet);
        return query(selectProperties, new QFilter[]{qFilter, QFilterUtils.getEnableQFilter()});
    }

    @Override
    public DynamicObject[] queryImplItemsByIdList(String selectProperties, List<Long> idList) {
        // Only the id condition is applied here, so no enable condition limits the result.
        final QFilter qFilter = new QFilter("id", "in", idList);
        return query(selectProperties, new QFilter[]{qFilter});
    }
}
