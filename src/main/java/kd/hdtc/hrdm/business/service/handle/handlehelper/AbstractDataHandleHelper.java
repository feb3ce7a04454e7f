/*
 * Base for mid-table data helpers. The constructor resolves the entity's business-key fields and
 * the mid table's import field map. distributeMainEntity groups rows by the concatenated values of
 * those key fields, so subclasses can check each business object's rows together. The domain
 * service comes from its field initializer, which runs before the constructor body uses it.
 */
package kd.hdtc.hrdm.business.service.handle.handlehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.importtemp.IImportTempDomainService;
import kd.hdtc.hrdm.business.domain.importtemp.helper.ImportTempHelper;

/**
 * 数据处理抽象类
 */
public abstract class AbstractDataHandleHelper {

    public final String relErrorMsg = ResManager.loadKDString("同一业务对象下有校验失败的数据，将失败的数据修订完成后，关联失败的数据状态会重置为待数据清洗。",
            "InitValidateServiceHandle_19", "hdtc-hrdm-business", new Object[0]);
    /**
     * 实体Code
     */
    protected final String entityCode;

    protected final Map<String, String> importFieldMap;
    /**
     * 导入模板领域服务
     */
    protected final IImportTempDomainService importTempDomainService = ServiceFactory.getService(IImportTempDomainService.class);
    /**
     * 业务对象唯一标识
     */
    protected final Set<String> entityOnlyKeySet;

    /**
     * The key set and the field map are loaded once here and never reassigned, so every grouping
     * call uses the same key fields.
     */
    public AbstractDataHandleHelper(String midTableNumber, String entityCode, String bussinessKey) {
        this.entityCode = entityCode;
        this.entityOnlyKeySet = ImportTempHelper.getBusinessKeySet(entityCode,
                bussinessKey);
        this.importFieldMap = importTempDomainService.getImportFieldMap(midTableNumber);
    }

    /**
     * Joins the key field names with commas; an empty key set yields an empty string.
     */
    public String getEntityOnlyKeyStr() {
        return entityOnlyKeySet.stream().collect(Collectors.joining(","));
    }

    /**
     * 将中间表数据按业务唯一标识的值分组，相同值放在一起
     *
     * @param dy           数据行
     * @param midTableDataMap 中间表中数据
     */
    public Map<String, List<DynamicObject>> distributeMainEntity(DynamicObject dy, Map<String, List<DynamicObject>> midTableDataMap) {
        StringBuilder sb = new StringBuilder();
        // Values are appended with no separator in the set's iteration order. Key fields number
        // and name holding 001 and Tom give the group key 001Tom.
        entityOnlyKeySet.forEach(it -> sb.append(dy.getString(it)));
        String key = sb.toString();
        if (!midTableDataMap.containsKey(key)) {
            midTableDataMap.put(key, new ArrayList<>());
        }
        midTableDataMap.get(key).add(dy);
        return midTableDataMap;
    }
}
