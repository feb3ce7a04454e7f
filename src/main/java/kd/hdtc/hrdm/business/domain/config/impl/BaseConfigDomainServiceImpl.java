/*
 * Answers project configuration questions through IInitBaseConfigEntityService. Plain get calls
 * pass straight through. isTreeModel and getCurrAndHisEntity read JSON stored under fixed
 * configuration codes and match it against an entity, either by number or by checking whether a
 * configured entity's form id appears in the inherit path of the given entity's main type, so a
 * parent form's configuration also covers its descendants.
 */
package kd.hdtc.hrdm.business.domain.config.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.config.IInitBaseConfigDomainService;
import kd.hdtc.hrdm.business.domain.config.entity.IInitBaseConfigEntityService;
import kd.hdtc.hrdm.common.baseconfig.CurrAndHisEntity;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 项目配置领域服务
 */
public class BaseConfigDomainServiceImpl implements IInitBaseConfigDomainService {

    private static Log LOG = LogFactory.getLog(BaseConfigDomainServiceImpl.class);

    private IInitBaseConfigEntityService initBaseConfigEntityService = ServiceFactory.getService(IInitBaseConfigEntityService.class);

    @Override
    public String get(String number) {
        return initBaseConfigEntityService.get(number);
    }

    @Override
    public String get(String number, String type) {
        return initBaseConfigEntityService.get(number, type);
    }

    /**
     * 判断实体是否启用树形转快照模型，非树形快照模型直接默认返回 false，树形快照转历史模型
     *
     * @param entityNumber 基础数据主实体的编码
     * @param midTblNumber 中间表对象编码
     * @return
     */
    @Override
    public Map<Boolean, Map<String, String>> isTreeModel(String entityNumber, String midTblNumber) {
        // Every normal return holds exactly one key: false mapped to null, or, once every check
        // passes, true mapped to the configured field pair.
        Map<Boolean, Map<String, String>> resultMap = new HashMap<>();
        resultMap.put(false, null);
        String jsonStr = initBaseConfigEntityService.get("tree.model.entity");
        Map<String, Map<String, String>> entityMap = new HashMap<>();
        try {
            // tree.model.entity is read as a JSON object keyed by entity number, with values
            // holding curentlayer and parentlayer field names; a parse failure is logged and
            // returns the false result.
            entityMap = JSONObject.parseObject(jsonStr, Map.class);
        } catch (Exception e) {
            LOG.error("AutoGenerateExecTask.treeModelHandle Error", e);
            return resultMap;
        }
        // An empty value parses to null: no entity is configured.
        if (entityMap == null) {
            return resultMap;
        }

        String inheritPath = MetadataUtils.getMainEntityType(entityNumber).getInheritPath();
        // A key matches when it equals entityNumber or its form id occurs in the inherit path; the
        // first key the stream yields wins, so with several matching ancestors the map's iteration
        // order decides.
        Optional<String> entityNumberOp = entityMap.keySet().stream().filter(number -> {
            String entityId = MetadataDao.getIdByNumber(number, MetaCategory.Form);
            if (!HRStringUtils.equals(entityNumber, number) && !inheritPath.contains(entityId)) {
                return false;
            }
            return true;
        }).findFirst();

        if (!entityNumberOp.isPresent()) {
            return resultMap;
        }

        // 判断配置的字段是否存在已经存在于中间表中，有则执行自定义处理
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(midTblNumber).getProperties();
        // On a duplicate property name, the later property is kept instead of toMap throwing.
        Map<String, IDataEntityProperty> propertyMap = properties.stream().collect(Collectors.toMap(pro -> pro.getName(), pro -> pro, (v1, v2) -> v2));
        Map<String, String> fiedRelMap = entityMap.get(entityNumberOp.get());
        String curentlayer = fiedRelMap.get("curentlayer");
        String parentlayer = fiedRelMap.get("parentlayer");
        // Both named fields must exist on the middle table; for example, curentlayer a and
        // parentlayer b give true only if fields a and b are both present.
        if (propertyMap.containsKey(curentlayer) && propertyMap.containsKey(parentlayer)) {
            resultMap.remove(false);
            resultMap.put(true, fiedRelMap);
            return resultMap;
        }
        return resultMap;
    }

    /**
     * 获取实体的快照关系
     * @param entityNumber
     * @return
     */
    @Override
    public CurrAndHisEntity getCurrAndHisEntity(String entityNumber) {
        String jsonStr = initBaseConfigEntityService.get("currandhis.entity");
        try {
            List<CurrAndHisEntity> carrAndHisEntryList = JSONArray.parseArray(jsonStr, CurrAndHisEntity.class);
            // A null or empty list means no snapshot relation is configured.
            if (CollectionUtils.isEmpty(carrAndHisEntryList)) {
                return null;
            }

            // 优先精准匹配
            Optional<CurrAndHisEntity> currAndHisEntityOp = carrAndHisEntryList.stream()
                    .filter(currAndHisEntity -> StringUtils.equals(entityNumber, currAndHisEntity.getEntityId())).findFirst();
            // Exact number matches take precedence; only then are entries checked as ancestors,
            // first in list order.
            if (!currAndHisEntityOp.isPresent()) {
                // 子类过滤
                String inheritPath = MetadataUtils.getMainEntityType(entityNumber).getInheritPath();
                currAndHisEntityOp = carrAndHisEntryList.stream().filter(currAndHisEntity -> {
                    String entityId = MetadataDao.getIdByNumber(currAndHisEntity.getEntityId(), MetaCategory.Form);
                    return inheritPath.contains(entityId);
                }).findFirst();
            }
            return currAndHisEntityOp.orElse(null);

        } catch (Exception ex) {
            // Any parse or metadata lookup failure is logged and rethrown with the
            // currandhis.entity code.
            LOG.error("ExecBizOperate.skipedHisModelHandle Error", ex);
            throw new KDHrdmException(ResManager.loadKDString("读取配置异常，请修改后重试。配置编码：%1$s", "BaseConfigDomainServiceImpl_01", "hdtc-hrdm-business", "currandhis.entity"));
        }
    }

}
