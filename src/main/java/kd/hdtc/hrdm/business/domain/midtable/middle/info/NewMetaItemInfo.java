/*
 * Wraps the middle-table metadata and keeps a two-way map between entity-meta Keys and Ids,
 * handing out fresh Ids for numbers not yet known. The constructor order matters: the superclass
 * fills the lists, then the entity number and Key/Id map are read, then the retry limit is loaded
 * before range codes are added.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.info;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.config.IInitBaseConfigDomainService;
import kd.hdtc.hrdm.common.util.ConvertUtils;

/**
 * 中间表元数据项信息
 *
 */
public class NewMetaItemInfo extends MetaItemInfo {
    private final static Log LOG = LogFactory.getLog(NewMetaItemInfo.class);
    //根据新模型编码存储新模型元数据id
    private BiMap<String, String> newNumberIdMapping = HashBiMap.create();
    //实体顶层编码
    private String entityNumber;
    //業務單元ID
    private String parentId;
    //配置的生成ID的最大次数
    private Integer maxIdTimes;

    IInitBaseConfigDomainService initBaseConfigDomainService = ServiceFactory.getService(IInitBaseConfigDomainService.class);

    /**
     * The config service field is initialized after super() returns and before this body runs, so
     * it is available when the limit is read.
     */
    public NewMetaItemInfo(Map<String, Object> metaContext) {
        super(metaContext);
        initEntityNumber();
        initNewNumberIdInfo();
        String idGenerateTimes = initBaseConfigDomainService.get("max.id.generate.times");
        this.maxIdTimes = ConvertUtils.toInteger(idGenerateTimes);
        addRangeNumberIdMapping();
    }

    /**
     * HashBiMap rejects a value already bound to another key, so two entity-meta items with the
     * same Id make put throw IllegalArgumentException.
     */
    private void initNewNumberIdInfo() {
        for (Map<String, Object> itemMap : getEntityMetaItemList()) {
            newNumberIdMapping.put(ConvertUtils.convert(itemMap.get("Key")), ConvertUtils.convert(itemMap.get("Id")));
        }
        LOG.debug("newNumberIdMapping info after init: {}", newNumberIdMapping);
    }

    /**
     * If several items are BaseEntity, the last one wins; with none, entityNumber stays null.
     */
    private void initEntityNumber() {
        for (Map<String, Object> itemMap : getEntityMetaItemList()) {
            if ("BaseEntity".equals(itemMap.get("_Type_"))) {
                entityNumber = (String) itemMap.get("Key");
            }
        }
    }

    /**
     * An unknown number gets a new Id that is stored, so repeated calls return the same Id and
     * getNumberById can reverse it.
     */
    public String getIdByNumber(String number) {
        return newNumberIdMapping.computeIfAbsent(number, key -> generateNewMetaId());
    }
    public String getNumberById(String id) {
        return newNumberIdMapping.inverse().get(id);
    }

    private String generateNewMetaId() {
        // Tries up to maxIdTimes + 1 Ids, rejecting any already used as a form-meta Id. For
        // example, with a limit of 2 the attempts run at index 0, 1 and 2 before the exception.
        int index = 0;
        do {
            String id = ID.genStringId();
            if (!this.getIdNumberMapping().containsKey(id)) {
                return id;
            }
            index++;
        } while (index <= maxIdTimes);

        throw new KDBizException(
                ResManager.loadKDString("ID生成次数超过最大次数，最大次数为%s次。", "NewMetaItemInfo_0",
                        "hdtc-hrdm-business", maxIdTimes));

    }

    public String getParentId() {
        // Found lazily from the form-meta item keyed businessap and then cached. If no such item
        // exists, it stays null and the scan repeats on each call.
        if(parentId == null){
            for(Map<String,Object> map : this.getFormMetaItemList()){
                if(map.get("Key").equals("businessap")){
                    this.parentId = (String) map.get("Id");
                    break;
                }
            }
        }
        return parentId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
