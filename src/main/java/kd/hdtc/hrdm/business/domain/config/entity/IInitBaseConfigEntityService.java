package kd.hdtc.hrdm.business.domain.config.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 初始化基础配置实体服务
 */
public interface IInitBaseConfigEntityService extends IBaseEntityService {

    /**
     * 获取系统数据配置
     * 
     * @param number       配置编码
     * @return 配置值
     */
    String get(String number);

    /**
     * 获取系统数据配置
     *
     * @param number  配置编码
     * @param type  配置类型
     * @return 配置值
     */
    String get(String number,String type);



}
