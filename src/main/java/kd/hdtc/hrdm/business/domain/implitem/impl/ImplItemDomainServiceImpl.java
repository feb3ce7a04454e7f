/*
 * Serves implementation item lookups and builds operation choices for combo fields. Id and
 * free-filter queries go through the entity service, the front-item lookup reads hrdm_implitem
 * through the platform cache, and the combo list is built from an entity's operation metadata.
 */
package kd.hdtc.hrdm.business.domain.implitem.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.implitem.IImplItemDomainService;
import kd.hdtc.hrdm.business.domain.implitem.entity.IImplItemEntityService;
import kd.hr.hbp.common.util.HRStringUtils;

public class ImplItemDomainServiceImpl implements IImplItemDomainService{

    /**
     * Resolved once per instance from ServiceFactory and shared by every query method here.
     */
    IImplItemEntityService iImplItemEntityService = ServiceFactory.getService(IImplItemEntityService.class);

    @Override
    public DynamicObject[] getImplItemByIds(final List<Long> ids) {
        final QFilter qFilter = new QFilter("id", "in", ids);
        // Fetches a fixed property list, including mulfrontimpl and discheme, for the given ids;
        // no enable condition is added.
        return iImplItemEntityService.query("id,number,name,group,enable,bizsubarea,entityobjscope,initimporttemplat,middletableconf,index,migratetype,writeinoperate,rollbackoperate,batchdatavolume,mulfrontimpl,discheme",
                new QFilter[]{qFilter});
    }

    @Override
    public List<ComboItem> initComboFieldVal(final String entityNumber) {
        final List<ComboItem> comboItemList = new ArrayList<ComboItem>();
        // A null or empty entity number yields an empty list without reading metadata.
        if (HRStringUtils.isEmpty(entityNumber)) {
            return comboItemList;
        }
        final List<Map<String, Object>> operateList = EntityMetadataCache.getDataEntityOperate(entityNumber);
        if (CollectionUtils.isEmpty(operateList)) {
            return comboItemList;
        }
        operateList.stream().forEach(map -> {
            String operateKey = (String) map.get("key");
            String opTypeId = (String) map.get("type");
            // 获取对应的实体类型操作
            if (!OperationTypeCache.isEntityOperation(opTypeId) || operateKey.endsWith("andnew")) {
                // Only entity-type operations are offered, and keys ending in "andnew" are
                // skipped.
                return;
            }
            ComboItem comboItem = new ComboItem();
            // The caption is the operation name in the current language followed by its key, e.g.
            // name Save and key save give "Save(save)"; the stored value is the bare key.
            comboItem.setCaption(new LocaleString(new StringBuffer((String) ((Map) map.get("name"))
                    .get(Lang.get().toString())).append("(").append(operateKey).append(")").toString()));
            comboItem.setValue(operateKey);
            comboItemList.add(comboItem);
        });

        return comboItemList;
    }

    @Override
    public Map<Object, DynamicObject> getAllFrontImplItem(final QFilter[] paramQFilters) {
        // Loads only the mulfrontimpl property for the matching items through the cache helper and
        // returns its map unchanged.
        return BusinessDataServiceHelper
                .loadFromCache("hrdm_implitem", "mulfrontimpl", paramQFilters);
    }

    @Override
    public DynamicObject[] getImplitemByQfilter(final String properties, final QFilter[] paramQFilter) {
        // Passes the caller's property list and filters straight to the entity service.
        return iImplItemEntityService.query(properties, paramQFilter);
    }

}
