package kd.hdtc.hrdm.business.domain.config;

import java.util.Map;

import kd.hdtc.hrdm.common.baseconfig.CurrAndHisEntity;

/**
 * 初始化基础配置领域服务
 */
public interface IInitBaseConfigDomainService {

    /**
     * 获取基础配置
     * 
     * @param number
     * @return
     */
    String get(String number);

    /**
     * 获取基础配置
     *
     * @param number
     * @param type
     * @return
     */
    String get(String number,String type);

    /**
     * 判断实体是否启用树形转快照模型，非树形快照模型直接默认返回 false，树形快照转历史模型
     *
     * @param entityNumber 基础数据主实体的编码
     * @param midTblNumber 中间表对象编码
     * @return
     */
    Map<Boolean, Map<String, String>> isTreeModel(String entityNumber, String midTblNumber);

    /**
     * 获取实体的快照关系
     * @param entityNumber
     * @return
     */
    CurrAndHisEntity getCurrAndHisEntity(String entityNumber);
}
