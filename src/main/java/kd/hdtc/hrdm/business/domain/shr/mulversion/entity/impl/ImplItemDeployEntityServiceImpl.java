/*
 * Reads deployment-confirmation records of entity hrdm_implitemdeploy, either through the base
 * service bound to that entity in the constructor or directly by source version.
 */
package kd.hdtc.hrdm.business.domain.shr.mulversion.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.shr.mulversion.entity.IImplItemDeployEntityService;

public class ImplItemDeployEntityServiceImpl extends AbstractBaseEntityService implements IImplItemDeployEntityService {

    public ImplItemDeployEntityServiceImpl() {
        super("hrdm_implitemdeploy");
    }


    @Override
    public DynamicObject[] queryAllImplItemDeploy(String selectProperties) {
        // A positive id is the only condition, so every record with a positive key matches;
        // existImplItemDeploy treats a null or empty result alike.
        QFilter qFilter = new QFilter("id", ">", 0L);
        return query(selectProperties, new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject queryBySourceSysVersion(Object sourceSysVersionId) {
        // At most one record per source version is looked for, and the domain service chooses
        // incremental or full deployment by whether this returns null; the returned object is the
        // one later edited and saved.
        QFilter qFilter = new QFilter("sourcesysversion", "=", sourceSysVersionId);
        return BusinessDataServiceHelper.loadSingle("hrdm_implitemdeploy",qFilter.toArray());
    }
}
