/*
 * Builds the import handler for one entity code. An empty code is rejected with KDHrdmException.
 * Otherwise the code's entity metadata is looked up and passed, together with the caller's layer
 * maps, tree-model result and current layer, to a new InitMidTblOpHandleEntity.
 */
package kd.hdtc.hrdm.business.service.middyctranhandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hr.hbp.common.util.HRStringUtils;

public class InitMidOpHandleFactory {

     /**
     * 实例化初始化-中间转换接口具体实现类
     * @param entityCode 当前业务实体
     */
    public static IInitMidOpHandle getInitMidOpHandle(String entityCode, String bussinessKey, String midTableNumber
            , Map<Integer, Map<String, DynamicObject>> parentLayerMap, Map<Boolean, Map<String, String>> treeModelResultMap, int curLayer) {
        if (HRStringUtils.isEmpty(entityCode)) {
            throw new KDHrdmException("Failed to get object,case:entityCode is empty.");
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityCode);
        if (dataEntityType instanceof QueryEntityType) {
        }
        // Every entity type gets this same handler class, including query entity types.
        return new InitMidTblOpHandleEntity(entityCode,bussinessKey, dataEntityType,midTableNumber,parentLayerMap,treeModelResultMap,curLayer);
    }

}
