package kd.hdtc.hrdm.business.domain.inittask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * description:任务执行数据明细domain接口
 *
 */
public interface ITaskExecInfoDetailDomainService {
    /**
     * 保存任务明细
     * @param details 执行任务明细
     */
    void save(DynamicObject[] details);

    /**
     * 查询任务详情信息
     *
     * @param selectProperty selectProperty
     * @param filters filters
     * @return  任务详情
     */
    DynamicObject[] query(String selectProperty, QFilter[] filters);

    /**
     * 获取最新任务明细
     * @param detailId 明细id
     * @return execInfoDetail 执行任务明细
     */
    DynamicObject queryOne(long detailId);

    /**
     * 完成任务
     * @param taskId 任务id
     * @param execInfoObj 执行任务明细
     * @return boolean false：结束，true：未结束
     */
    boolean finish(long taskId, DynamicObject execInfoObj);
}
