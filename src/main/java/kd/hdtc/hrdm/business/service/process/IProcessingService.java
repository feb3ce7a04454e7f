/*
 * Contract for reporting task progress and keeping the cached progress data current: read progress
 * for a detail row, recount finished items, or drop the cache.
 */
package kd.hdtc.hrdm.business.service.process;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.common.bean.vo.TaskProcessingVO;

public interface IProcessingService {

    /**
     * 任务进度
     *
     * @return 任务
     */
    TaskProcessingVO get(long taskId, DynamicObject taskExecDetail);

    /**
     * 清除缓存
     *
     * @param task 任务
     */
    void clearCache(DynamicObject task);

    /**
     * 更新完成个数
     *
     * @param execTask execTask
     */
    void refreshFinishCountInCache(DynamicObject execTask);
}
