/*
 * Splits the rows that a parent execution task reads from its mid table into child execution tasks
 * of roughly the parent's page size, never cutting a group of related rows across two tasks. The
 * constructor parses the parent's task info and derives the grouping keys. The caller then feeds
 * each queried page to addOnOrDistributeTask, together with a reusable page list and a task list,
 * and the last call must pass lastPage true so the leftover rows are flushed. Each flushed batch
 * becomes a new hrdm_exectask object built by buildTask and numbered from a counter kept by this
 * instance.
 */
package kd.hdtc.hrdm.business.service.distribute;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.importtemp.helper.ImportTempHelper;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.midtable.IMidTableDomainService;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class DistributeExecTaskService {

    private static Log LOG = LogFactory.getLog(DistributeExecTaskService.class);

    /**
     * Bill head fields of the mid table; when no explicit group keys exist, rows with equal values
     * here are treated as one bill and kept together.
     */
    private Set<String> billHeadBizKeySet;

    /**
     * Business key fields that are not bill head fields, held as a Guava difference view over the
     * two sets; when this and groupByKeySet are both empty, rows need no grouping at all.
     */
    private Set<String> billEntryBizKeySet;

    private String businessKey;

    /**
     * Fields that define a group, taken from the parent's pipe-separated group key or, when that
     * is empty, derived from the import template.
     */
    private Set<String> groupByKeySet;

    private String entityCode;

    private TaskInfo parentTaskInfo;

    private DynamicObject pTask;

    /**
     * 每次返回一个page，定义序号
     */
    private int index = 1;

    private IMidTableDomainService midTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);

    private IInitExecTaskDomainService execTaskDomainService = ServiceFactory.getService(IInitExecTaskDomainService.class);


    /**
     * Fields are assigned in this order because parseGroupByKey reads parentTaskInfo, entityCode
     * and businessKey, and init needs businessKey too.
     */
    public DistributeExecTaskService(DynamicObject pTask) {
        this.pTask = pTask;
        this.parentTaskInfo = execTaskDomainService.parseTaskInfo(pTask);
        this.entityCode = parentTaskInfo.getEntityNumber();
        this.businessKey = parentTaskInfo.getBussinessKey();
        this.groupByKeySet = parseGroupByKey(parentTaskInfo.getGroupByKey());
        init();
    }

    /**
     * Explicit keys win, so "dept | org" gives {dept, org}. With no explicit keys, import history
     * versions "1" and "2" take the key set from ImportTempHelper, and any other version yields an
     * empty set.
     */
    private Set<String> parseGroupByKey(String groupByKey) {
        if (HRStringUtils.isNotEmpty(groupByKey)) {
            return Splitter.on("|").trimResults().splitToStream(groupByKey).collect(Collectors.toSet());
        } else if (HRStringUtils.equalsAny(parentTaskInfo.getImportHisVersion(), "1", "2")) {
            return ImportTempHelper.getBusinessKeySet(entityCode, businessKey);
        } else {
            return Sets.newHashSet();
        }
    }

    private void init() {
        this.billHeadBizKeySet = midTableDomainService.getBillHeadNumberAlias(parentTaskInfo.getMidTableNumber());
        // Entry keys are the business key fields minus the head fields, so business key "a|b|c"
        // with head fields {a} gives {b, c}.
        Set<String> businessKeySet = Splitter.on("|").splitToStream(businessKey).collect(Collectors.toSet());
        this.billEntryBizKeySet = Sets.difference(businessKeySet, billHeadBizKeySet);
    }

    /**
     * 按分组累积数据，分组切换且达到页大小或为最后一页时生成子任务
     *
     * @param actualPageList pageList
     * @param dynamicObjects 一次qfilter查询结果
     * @param pTask          任务
     * @param taskList       任务列表
     * @param lastPage       是否为最后一页
     */
    public void addOnOrDistributeTask(List<DynamicObject> actualPageList, DynamicObject[] dynamicObjects,
                                      DynamicObject pTask, List<DynamicObject> taskList, boolean lastPage, int layer, int executeBatch) {
        // No grouping is needed, so every queried page becomes one task as it is, whatever its
        // size and whatever lastPage says.
        if (billEntryBizKeySet.isEmpty() && groupByKeySet.isEmpty()) {
            Stream.of(dynamicObjects).forEach(dy -> actualPageList.add(dy));
            appendTask(actualPageList, pTask, taskList, layer, executeBatch);
        } else if (actualPageList.isEmpty()) {
            Stream.of(dynamicObjects).forEach(dy -> actualPageList.add(dy));
            if (lastPage) {
                appendTask(actualPageList, pTask, taskList, layer, executeBatch);
            }
        } else {
            // Starts as the last held row and is then moved to the first row of each new group;
            // any row of a group serves, since matching compares key values.
            DynamicObject lastest = actualPageList.get(actualPageList.size() - 1);
            for (DynamicObject dy : dynamicObjects) {
                if (isInOneGroupEqual(lastest, dy)) {
                    actualPageList.add(dy);
                } else {
                    // A batch is flushed only at a group boundary and only once it holds at least
                    // pageSize rows, so a task can exceed pageSize but a group is never split.
                    // With pageSize 3 and groups A,A,A,B, the list holds 3 rows when B arrives, so
                    // A,A,A becomes a task and B starts the next list; with A,A,B the list holds
                    // only 2, so B joins it.
                    if (actualPageList.size() >= parentTaskInfo.getPageSize()) {
                        appendTask(actualPageList, pTask, taskList, layer, executeBatch);
                    }
                    actualPageList.add(dy);
                    lastest = dy;
                }
            }
            // Rows still held after the last page form the final task; on earlier pages they stay
            // in actualPageList for the next call.
            if (lastPage && actualPageList.size() > 0) {
                appendTask(actualPageList, pTask, taskList, layer, executeBatch);
            }
        }
    }

    /**
     * A null reference row matches anything. Group keys take priority; otherwise rows are matched
     * on the bill head fields, which keeps a head and its entry rows in one task.
     */
    private boolean isInOneGroupEqual(DynamicObject lastest, DynamicObject dy) {
        if (lastest == null) {
            return true;
        }
        if (!groupByKeySet.isEmpty()) {
            return checkAllFieldEqual(lastest, dy, groupByKeySet);
        } else {
            return checkAllFieldEqual(lastest, dy, billHeadBizKeySet);
        }
    }

    /**
     * An empty key set makes every pair match, so all rows then fall into one group.
     */
    private boolean checkAllFieldEqual(DynamicObject lastest, DynamicObject dy, Set<String> fieldSet) {
        for (String key : fieldSet) {
            if (!checkFieldEqual(lastest, dy, key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two nulls match, while a null against a value fails through Objects.equals.
     */
    private boolean checkFieldEqual(DynamicObject lastest, DynamicObject dy, String key) {
        Object value = dy.get(key);
        Object lastestValue = lastest.get(key);
        if (value == null && lastestValue == null) {
            return true;
        }
        if (value instanceof OrmLocaleValue && lastestValue instanceof OrmLocaleValue) {
            // 多语言字段按当前语言的值比较
            return Objects.equals(((OrmLocaleValue) value).getLocaleValue(), ((OrmLocaleValue) lastestValue).getLocaleValue());
        } else {
            return Objects.equals(value, lastestValue);
        }

    }

    /**
     * Turns the held rows into one task carrying their mid table ids, then clears the list. The
     * caller reuses that same list for the next batch, so without the clear the same rows would be
     * sent twice.
     */
    protected void appendTask(List<DynamicObject> actualPageList, DynamicObject pTask, List<DynamicObject> taskList, int layer, int executeBatch) {
        List<Long> midTblIdList = actualPageList.stream().map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        DynamicObject task = buildTask(actualPageList.size(), pTask, midTblIdList);
        task.set("initlayer", layer);
        task.set("executebatch", executeBatch);
        taskList.add(task);
        actualPageList.clear();
    }


    /**
     * index starts at 1 and rises by one for each task this instance builds, so children are
     * numbered in build order. Each new task gets status D, inherits batch number, operation type
     * and step id from pTask, and takes the parent's id as its pid. Its task info copies the
     * parent's keys, filter, tables and operations and adds the given mid table ids.
     */
    public DynamicObject buildTask(int count, DynamicObject pTask, List<Long> midTblIdList) {
        DynamicObject dy = new HRBaseServiceHelper("hrdm_exectask").generateEmptyDynamicObject();
        // 任务序号
        dy.set("index", index++);
        // 任务ID
        dy.set("id", ORM.create().genLongId(dy.getDataEntityType()));
        // 编号
        dy.set("number", String.valueOf(dy.get("id")));
        // 任务批次号
        dy.set("batchnumber", pTask.getLong("batchnumber"));

        // 预计执行数量
        dy.set("count", count);
        // 父任务id
        dy.set("pid", pTask.getLong("id"));
        // 任务操作类型
        dy.set("operatetype", pTask.get("operatetype"));
        // 任务状态
        dy.set("taskstatus", "D");
        // 任务步骤id
        dy.set("taskexecdetailid", pTask.getString("taskexecdetailid"));
        // 设置任务信息
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setBussinessKey(parentTaskInfo.getBussinessKey());
        taskInfo.setMidTblIdList(midTblIdList);
        taskInfo.setQfilter(parentTaskInfo.getQfilter());
        taskInfo.setMidTableNumber(parentTaskInfo.getMidTableNumber());
        taskInfo.setEntityNumber(parentTaskInfo.getEntityNumber());
        taskInfo.setWriteInOperate(parentTaskInfo.getWriteInOperate());
        taskInfo.setHisWriteInOperate(parentTaskInfo.getHisWriteInOperate());
        taskInfo.setRollbackOperate(parentTaskInfo.getRollbackOperate());
        taskInfo.setImportHisVersion(parentTaskInfo.getImportHisVersion());
        taskInfo.setTreeModelResultMap(parentTaskInfo.getTreeModelResultMap());
        taskInfo.setGroupByKey(parentTaskInfo.getGroupByKey());
        // A serialization failure is logged and rethrown as KDHrdmException, so no task lacking
        // its task info is returned.
        try {
            HrdmDynamicObjectUtils.setBigText(dy, "taskinfo", JSONUtils.toString(taskInfo));
        } catch (IOException e) {
            LOG.error(e);
            throw new KDHrdmException(ResManager.loadKDString("构建任务异常",
                    "DistributeExecTaskService_0", "hdtc-hrdm-business", new Object[0]));
        }
        return dy;
    }


}
