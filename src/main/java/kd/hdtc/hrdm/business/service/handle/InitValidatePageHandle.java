/*
 * Drives the INITCHECK step for one mid table as a paged handler: distributeTaskSync reads the
 * table page by page into DistributeExecTaskService, and startTask saves the resulting exec tasks.
 * When no exec task has a nonzero pid, startTask finishes the step itself and, for auto tasks,
 * runs SyncBizTablePageHandle inline and stops. In every other case the tasks go to
 * executeExecTask after the transaction handle closes.
 */
package kd.hdtc.hrdm.business.service.handle;

import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.hdtc.hrdbs.common.util.LogUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitValidateDomainService;
import kd.hdtc.hrdm.business.factory.BaseConfigServiceHelper;
import kd.hdtc.hrdm.business.service.distribute.DistributeExecTaskService;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hr.hbp.common.util.HRArrayUtils;

public class InitValidatePageHandle extends AbstractInitPageHandle {
    private static final Log LOG = LogFactory.getLog(InitValidatePageHandle.class);
    private IInitValidateDomainService validateDomainService;

    public InitValidatePageHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
        this.validateDomainService = ServiceFactory.getService(IInitValidateDomainService.class);
        // Overwrites the status list on the passed-in info object, so any later user of that same
        // object sees the INITCHECK list until another handler replaces it.
        handleInfo.setHandleStatusList(OperateEnum.INITCHECK.getHandleStatusList());
    }


    @Override
    protected String getOperateType() {
        return OperateEnum.INITCHECK.getOperateType();
    }

    @Override
    protected String getHandleDesc() {
        return OperateEnum.INITCHECK.getOpName();
    }

    @Override
    protected OperateEnum getOperateEnum() {
        return OperateEnum.INITCHECK;
    }

    @Override
    protected void startTask(List<DynamicObject> taskList) {
        // The save, the status changes and any inline sync step share one transaction. An
        // exception marks it for rollback and is rethrown, and the finally block closes the handle
        // even on the early return below.
        TXHandle tx = TX.required();
        try {
            // When every task has pid 0, all of them are set to status C before the save, so that
            // status is what gets persisted.
            boolean hasSubExecTask = taskList.stream().anyMatch(f -> f.getLong("pid") != 0);
            if (!hasSubExecTask) {
                for (DynamicObject pTask:taskList) {
                    pTask.set("taskstatus", "C");
                }
            }
            execTaskDomainService.save(taskList.toArray(new DynamicObject[taskList.size()]));
            savePExecTaskForInitTask(taskList);
            if (!hasSubExecTask) {
                LOG.info("taskList is empty, skip execTask.awake syncBizTable.initTaskId:{}", getTaskId());
                DynamicObject taskExecDetail = this.getTaskExecDetail(getTaskId());
                if (taskExecDetail != null) {
                    this.taskExecInfoDetailDomainService.finish(getHandleInfo().getTaskId(), taskExecDetail);
                }
                //如果是自动流程，wake SyncBizTablePageHandle
                DynamicObject task = this.initTaskDomainService.getTask(this.getHandleInfo().getTaskId());
                // Only a tasktype of exactly "1" triggers the inline sync. The operate-type check
                // always holds in this class unless a subclass overrides getOperateType.
                boolean autoTask = "1".equals(task.getString("tasktype"));
                if (autoTask && OperateEnum.INITCHECK.getOperateType().equals(this.getOperateType())) {
                    LOG.info("initTask is autoTask. awake syncBizTable.");
                    SyncBizTablePageHandle handle = new SyncBizTablePageHandle(this.getHandleInfo());
                    handle.handle();
                    return;
                }
            }
        } catch (Exception ex) {
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
        TaskInfo taskInfo = null;
        try {
            // Only the first task's taskinfo big text is parsed, and that one TaskInfo goes with
            // the whole list. A parse IOException is rethrown as KDHrdmException with just its
            // message.
            taskInfo = JSONUtils.cast(DynamicObjectUtils.getBigText(taskList.get(0), "taskinfo"), TaskInfo.class);
        } catch (IOException e) {
            throw new KDHrdmException(e.getMessage());
        }
        this.validateDomainService.executeExecTask(getTaskId(), taskInfo, taskList, false);
    }

    /**
     * 初始化
     */
    @Override
    protected void init() {
        super.init();
        // Page size comes from global.default.pagesize. A value that is not an integer makes
        // parseInt throw NumberFormatException after super.init() has already run.
        setPageSize(Integer.parseInt(BaseConfigServiceHelper.get("global.default.pagesize")));
    }

    @Override
    protected void distributeTaskSync(long pageCount, List<DynamicObject> taskList, DynamicObject pTask, List<DynamicObject> actualPageList) {
        DistributeExecTaskService distributeExecTaskService = new DistributeExecTaskService(pTask);
        String orderBy = this.getOrderByKeyWnenQueyData();
        for (int index = 0; index < pageCount; index++) {
            // Copied into an effectively final local so the query lambda below can capture it.
            int pageIndex = index;
            String msg = ResManager.loadKDString("分页获取缓存表{0}数据,[pageIndex:{1},pageSize:{2}]",
                    "InitValidatePageHandle_1", "hdtc-hrdm-business", getMidTableNumber(), pageIndex, getPageSize());
            DynamicObject[] dynamicObjects = LogUtils.printTimeCostLog(msg,
                    () -> this.midTableDomainService.queryPageCollection(getMidTableNumber(), getBussinessKeyAndGroupByKeyQuery(),
                            getQFilters(), orderBy, pageIndex, getPageSize()));
            // Empty pages are skipped. The last-page flag is index == pageCount - 1, so with
            // pageCount 3 only index 2 passes true; if that page is empty, no call ever passes
            // true.
            if (HRArrayUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            distributeExecTaskService.addOnOrDistributeTask(
                    actualPageList, dynamicObjects, pTask, taskList, pageIndex == pageCount - 1,
                    0, 0);

        }
    }

    @Override
    protected String getNeedHandleDesc() {
        return ResManager.loadKDString("待数据清洗", "InitValidatePageHandle_2",
                "hdtc-hrdm-business");
    }
}
