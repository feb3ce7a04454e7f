/*
 * Declares the operation that resumes stopped or failed initialization tasks.
 */
package kd.hdtc.hrdm.business.application.service.inittask;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInitTaskApplicationService {

    /**
     * 继续执行初始化任务
     * @param tasks 需要继续执行的初始化任务
     */
    void continueTask(DynamicObject[] tasks);

}
