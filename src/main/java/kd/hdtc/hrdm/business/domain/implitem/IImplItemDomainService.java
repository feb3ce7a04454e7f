package kd.hdtc.hrdm.business.domain.implitem;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;

/**
 * 实施项目领域层服务接口
 *
 */
public interface IImplItemDomainService {

    /**
     * 根据id获取数据
     *
     * @param ids 主键id
     * @return DynamicObject[]
     */
    DynamicObject[] getImplItemByIds(List<Long> ids);

    /**
     * “任务前端操作”、“系统后端操作”字段初始化下拉单值框数据值
     *
     * @param entityNumber 业务实体标识
     * @return List<ComboItem>
     */
    List<ComboItem> initComboFieldVal(String entityNumber);

    /**
     * 根据条件获取实施项目的前置实施项目信息
     *
     * @param paramQFilters 过滤条件
     * @return Map<Object, DynamicObject>
     */
    Map<Object, DynamicObject> getAllFrontImplItem(QFilter[] paramQFilters);

    /**
     * 根据条件，查询实施项目列表
     *
     * @param properties 显示列
     * @param paramQFilter 过滤条件
     * @return DynamicObject[]
     */
    DynamicObject[] getImplitemByQfilter(String properties, QFilter[] paramQFilter);

}
