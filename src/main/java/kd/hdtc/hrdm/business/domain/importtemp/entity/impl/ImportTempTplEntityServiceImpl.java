/*
 * Reads hrdm_importtemptpl records in three ways: enabled templates by scope, a single template by
 * intermediate table number through the cache-backed loader, and templates by business sub-area
 * and source system version. The two getInitTemplateByMidNumber overloads chain, with the
 * one-argument form supplying the page's field list. Both overloads share the filter built by
 * getMidNumberFilter.
 */
package kd.hdtc.hrdm.business.domain.importtemp.entity.impl;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.importtemp.entity.IImportTempTplEntityService;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;

/**
 * ImportTempTplEntityServiceImpl
 */
public class ImportTempTplEntityServiceImpl extends AbstractBaseEntityService implements IImportTempTplEntityService {

    /**
     * This entity number is used both for the base service and for the direct
     * BusinessDataServiceHelper call, which keeps the two on the same entity.
     */
    private static final String PAGE_IMPORT_TEMP_TPL = "hrdm_importtemptpl";

    public ImportTempTplEntityServiceImpl() {
        super(PAGE_IMPORT_TEMP_TPL);
    }

    /**
     * 根据应用范围编码获取启用模板的中间表
     * @param number 应用范围编码
     * @return 模板数据
     */
    @Override
    public DynamicObject[] getDataByAppScopeNumber(String number) {
        QFilter qFilter = new QFilter("entityobjscope.number", "=", number);
        qFilter.and(new QFilter("enable", "=", '1'));
        return query("intermediatetable", qFilter.toArray());
    }

    /**
     * 获取数据集的模板
     * @param number 应用范围编码
     * @return 模板数据
     */
    @Override
    public DynamicObject[] getTemplateListByAppScope(String number) {
        QFilter qFilter = new QFilter("entityobjscope.number", "=", number);
        qFilter.and(new QFilter("enable", "=", '1'));
        return loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 获取中间表模板
     * @param midNumber midNumber
     * @return DynamicObject
     */
    @Override
    public DynamicObject getInitTemplateByMidNumber(String midNumber) {
        // Selects the fields that HrdmDynamicObjectUtils.getFieldByPage lists for this page, then
        // defers to the two-argument overload.
        return  getInitTemplateByMidNumber(HrdmDynamicObjectUtils.getFieldByPage(PAGE_IMPORT_TEMP_TPL), midNumber);
    }

    @Override
    public DynamicObject getInitTemplateByMidNumber(String selectProperties, String midNumber) {
        // Calls BusinessDataServiceHelper directly instead of the inherited loaders, so the cached
        // single-object lookup is used.
        return BusinessDataServiceHelper.loadSingleFromCache(PAGE_IMPORT_TEMP_TPL, selectProperties, getMidNumberFilter(midNumber).toArray());
    }

    /**
     * 根据数据板块和版本查询
     * @param bizSubAreaId bizSubAreaId
     * @param sourceSysVersionId sourceSysVersionId
     * @return DynamicObject
     */
    @Override
    public DynamicObject[] queryByBizSubArea(Collection<Object> bizSubAreaId, Object sourceSysVersionId) {
        // A null or empty collection returns an empty array without running a query.
        if (bizSubAreaId == null || bizSubAreaId.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("bizsubarea", "in", bizSubAreaId);
        // The version id is wrapped in a one-element list so an in test can run on fbasedataid.
        // This matches templates whose sourcesysversion entries include that id.
        qFilter.and(new QFilter("sourcesysversion.fbasedataid", "in", Collections.singletonList(sourceSysVersionId)));
        return loadDynamicObjectArray(qFilter.toArray());
    }




    /**
     * 过滤器：中间表简称
     * @param interMediateTable 中间表简称
     * @return 过滤器
     */
    private static QFilter getMidNumberFilter(String interMediateTable) {
        // Both getInitTemplateByMidNumber overloads match on intermediatetable through this
        // filter.
        return new QFilter("intermediatetable", "=", interMediateTable);
    }
}
