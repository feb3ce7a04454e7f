/*
 * Thin domain wrapper over the task execution detail entity service: save and query pass straight
 * through, and queryOne loads a single detail by id. finish marks one detail done and saves it
 * first, then reads the owning init task. For a manual task (tasktype "0") it reloads every detail
 * of that task with exectype "1" and resets those whose operation sorts after the finished one to
 * status "0", so later steps can run again.
 */
package kd.hdtc.hrdm.business.domain.inittask.impl;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.ITaskExecInfoDetailDomainService;
import kd.hdtc.hrdm.business.domain.inittask.entity.IInitTaskEntityService;
import kd.hdtc.hrdm.business.domain.inittask.entity.ITaskExecInfoDetailService;
import kd.hdtc.hrdm.common.constants.HRDMConstants;

/**
 * 任务信息详情服务
 *
 */
public class TaskExecInfoDetailDomainServiceImpl implements ITaskExecInfoDetailDomainService {

    private static final Log LOG = LogFactory.getLog(TaskExecInfoDetailDomainServiceImpl.class);
    // 任务详情服务
    private ITaskExecInfoDetailService taskExecInfoDetailService = ServiceFactory.getService(ITaskExecInfoDetailService.class);
    // 初始化任务实体服务
    private IInitTaskEntityService initTaskEntityService = ServiceFactory.getService(IInitTaskEntityService.class);

    @Override
    public void save(DynamicObject[] taskExecInfoDetails) {
        taskExecInfoDetailService.save(taskExecInfoDetails);
    }

    @Override
    public DynamicObject[] query(String selectField, QFilter[] qFilters) {
        return taskExecInfoDetailService.query(selectField, qFilters);
    }

    @Override
    public DynamicObject queryOne(long id) {
        DynamicObject[] dys = taskExecInfoDetailService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", id)});
        // A null or empty result yields null; otherwise the first loaded row is returned.
        if (ObjectUtils.isEmpty(dys)) {
            return null;
        }
        return dys[0];
    }

    @Override
    public boolean finish(long taskId, DynamicObject detail) {
        // 执行详情不存在时，直接返回成功
        if (detail == null) {
            LOG.info("taskexecinfodetail not exists.");
            // A missing detail counts as success; every path through this method returns true.
            return true;
        }
        // Status "2" plus an end date marks the detail finished. Its reloaded copy below compares
        // equal on operation, so the reset leaves it at "2".
        detail.set("execstatus", "2");
        detail.set("enddate", new Date());
        save(new DynamicObject[]{detail});
        // 获取任务详情
        DynamicObject taskDy = initTaskEntityService
                .queryOne("id,name,number,implitemrel,pretask,taskstatus,taskbatchnumber,taskendtime,modifytime,modifier,diresultnumber,tasktype",
                        taskId);
        List<DynamicObject> toSaveDetails = Lists.newArrayListWithCapacity(HRDMConstants.LIST_SIZE);
        // 手工任务：将当前步骤之后的执行详情状态重置为"0"
        if ("0".equals(taskDy.getString("tasktype"))) {
            LOG.info("finish manual task,taskId:{}, taskExecInfoDetailId:{}", taskId, detail.getLong("id"));
            // 获取执行详情
            DynamicObject[] execInfoDetails = query(
                    "id,execstatus,begindate,enddate,errormsg,errormsg_tag,operation,inittask",
                    new QFilter("inittask", "=", taskId)
                            .and("exectype", "=", "1")
                            .toArray());
            String operation = detail.getString("operation");
            for (DynamicObject execInfoDetail : execInfoDetails) {
                // This is a plain string comparison, not a numeric one. With a finished operation
                // "02", rows "03" and "10" are reset, while "01" and "02" are not. With "2", a row
                // "10" is not reset, because "1" sorts before "2".
                if (operation.compareTo(execInfoDetail.getString("operation")) < 0) {
                    toSaveDetails.add(execInfoDetail);
                    execInfoDetail.set("execstatus", "0");
                }
            }
            // The save runs even when no row matched, in which case it is given an empty array.
            save(toSaveDetails.toArray(new DynamicObject[0]));
        }
        return true;
    }

}
