/*
 * Queries the hrdm_bizsubarea entity through the query and isExists helpers of
 * AbstractBaseEntityService. It serves application scope, duplicate checks among enabled records
 * and sorted lists of enabled sub-areas. One method reads the separate hbss_hrbusinessfield entity
 * instead.
 */
package kd.hdtc.hrdm.business.domain.bizsubarea.entity.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.bizsubarea.entity.IBizSubAreaEntityService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BizSubAreaEntityServiceImpl extends AbstractBaseEntityService implements IBizSubAreaEntityService {
    public BizSubAreaEntityServiceImpl() {
        super("hrdm_bizsubarea");
    }

    @Override
    public DynamicObject[] getAppScopeById(Object id) {
        QFilter qFilter = new QFilter("id", "=", id);
        // Loads only the appscope property of the row with that id.
        return query("appscope", new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject[] getAppScope() {
        // No filter, so it returns appscope and group for every row, enabled or not.
        return query("appscope,group",null);
    }

    @Override
    public boolean isInDb(String key, String value, Long pkId) {
        QFilter qFilter = new QFilter(key, "=", value);
        qFilter.and(new QFilter("enable", "=", "1"));
        // Null or 0, as for a record not yet saved, checks all enabled rows; otherwise that id is
        // excluded so a record does not clash with itself. For example, value A01 with pkId 5
        // finds only other enabled rows holding A01. The null test comes first, so unboxing never
        // meets null.
        if(!(null == pkId || 0L == pkId)){
            qFilter.and(new QFilter("id", "!=", pkId));
        }
        return isExists(qFilter);
    }

    @Override
    public DynamicObject[] getSubBizAreaCol() {

        return getSubBizAreaCol(null);
    }

    @Override
    public DynamicObject[] getSubBizAreaCol(Set<Long> idSet) {
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Sub-areas whose group is disabled are left out even when they are enabled themselves.
        qFilter.and(new QFilter("group.enable", "=", "1"));
        // A null or empty set adds no id filter, so it returns every enabled sub-area rather than
        // none.
        if(!CollectionUtils.isEmpty(idSet)){
            qFilter.and(new QFilter("id", "in", idSet));
        }
        return query("id, group.id,name,number", new QFilter[]{qFilter},"number asc");
    }


    @Override
    public DynamicObject[] getHrBusinessField() {
        HRBaseServiceHelper hrBusinessFieldHelper =  new HRBaseServiceHelper("hbss_hrbusinessfield");
        QFilter qFilter = new QFilter("enable","=","1");
        // Returns only the id and name of enabled business fields.
        return hrBusinessFieldHelper.queryOriginalArray("id,name", qFilter.toArray());
    }
}
