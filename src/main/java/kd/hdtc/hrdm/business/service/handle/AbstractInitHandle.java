/*
 * Base for handles that initialize or re-run operations on the mid table data of one migration
 * task. handle() first runs init(), which loads the task's linked migration object and its mid
 * table template, copies the object's write, history write, rollback and history version settings
 * into the shared MidTableHandleInfo, resolves the entity code and builds sorted business and
 * group keys. It then calls the subclass's doHandle(). Subclasses use buildTask to create parent
 * execution tasks whose serialized TaskInfo carries those keys, startTask to save them in one
 * transaction and link them to the migration task, and getQFilter to select the task's rows.
 * Fields filled by init stay unset until handle() has run.
 */
package kd.hdtc.hrdm.business.service.handle;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.config.IInitBaseConfigDomainService;
import kd.hdtc.hrdm.business.domain.importtemp.IImportTempDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.ITaskExecInfoDetailDomainService;
import kd.hdtc.hrdm.business.domain.midtable.IMidTableDomainService;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.constants.TaskExecInfoDetailConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 初始化、二次操作 父类
 *
 */
public abstract class AbstractInitHandle {

    private static Log LOG = LogFactory.getLog(AbstractInitHandle.class);

    /**
     * Both input and output of the handle: it supplies task id, mid table number and status list,
     * and it receives the operation settings copied in init, so that buildTask can put them into
     * TaskInfo.
     */
    private MidTableHandleInfo handleInfo;

    /**
     * 实体对象编码
     */
    private String entityCode;

    /**
     * 中间表模板
     */
    private DynamicObject initTemplateDyc;

    /**
     * 数据中心模型实现项
     */
    private DynamicObject implItemDyc;

    /**
     * 业务唯一键（拼接）
     */
    private String bussinessKey;

    /**
     * 业务唯一键（用于查询）
     */
    private String bussinessKeyQuery;

    /**
     * 分组字段（拼接）
     */
    private String groupByKey;

    /**
     * 分组字段（用于查询）
     */
    private String groupByKeyQuery;

    /**
     * 处理的数据量
     */
    private int count;

    /**
     * 处理是否成功（默认为true），由handle()返回，子类可修改此值
     */
    protected boolean handleSuccess = true;

    /**
     * 导入模板服务
     */
    protected IImportTempDomainService importTempDomainService = ServiceFactory.getService(IImportTempDomainService.class);

    /**
     * 中间表服务
     */
    protected IMidTableDomainService midTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);

    /**
     * 初始化服务
     */
    protected IInitTaskDomainService initTaskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);

    /**
     * 任务分布式执行明细表服务
     */
    protected IInitExecTaskDomainService execTaskDomainService = ServiceFactory.getService(IInitExecTaskDomainService.class);

    /**
     * 基础配置服务
     */
    protected IInitBaseConfigDomainService baseConfigDomainService = ServiceFactory.getService(IInitBaseConfigDomainService.class);

    /**
     * Queried by getTaskExecDetail for the step detail of the current operation.
     */
    protected ITaskExecInfoDetailDomainService taskExecInfoDetailDomainService = ServiceFactory.getService(ITaskExecInfoDetailDomainService.class);

    /**
     * Only stores the info; nothing is loaded until handle() runs init.
     */
    public AbstractInitHandle(MidTableHandleInfo handleInfo) {
        this.handleInfo = handleInfo;
    }

    /**
     * Any missing link (migration object, template or the template's entity) stops the handle with
     * KDHrdmException before any key is built.
     */
    protected void init() {
        //获取迁移对象信息
        DynamicObject task = initTaskDomainService.getTask(handleInfo.getTaskId());
        this.implItemDyc = task.getDynamicObject("implitemrel");
        if (this.implItemDyc == null) {
            throw new KDHrdmException(ResManager.loadKDString("迁移任务关联的迁移对象为空。",
                    "AbstractInitHandle_5", "hdtc-hrdm-business"));
        }
        //设置迁移对象的写入操作、回滚操作
        handleInfo.setWriteInOperate(implItemDyc.getString("writeinoperate"));
        handleInfo.setHisWriteInOperate(implItemDyc.getString("hiswriteinoperate"));
        handleInfo.setRollbackOperate(implItemDyc.getString("rollbackoperate"));
        handleInfo.setImportHisVersion(implItemDyc.getString("importhisversion"));
        // The business area number is only set when the migration object has a group; otherwise
        // handleInfo keeps its existing value.
        DynamicObject group = implItemDyc.getDynamicObject("group");
        if (group != null) {
            handleInfo.setBizAreaNumber(group.getString("number"));
        }
        //获取迁移对象关联的中间表模板
        this.initTemplateDyc = implItemDyc.getDynamicObject("initimporttemplat");
        if (this.initTemplateDyc == null) {
            throw new KDHrdmException(ResManager.loadKDString("迁移对象关联的中间表配置为空。",
                    "AbstractInitHandle_6", "hdtc-hrdm-business"));
        }
        // Reloads the template by id with the fields read afterwards; entityobjscope, uniquestring
        // and groupfield are all read from this reloaded object, not from the reference held by
        // the migration object.
        this.initTemplateDyc = importTempDomainService.queryOne("id,entityobjscope,uniquestring,groupfield", this.initTemplateDyc.getLong("id"));
        // 实体对象
        this.entityCode = Optional
                .ofNullable(this.initTemplateDyc)
                .map(it -> it.getDynamicObject("entityobjscope"))
                .map(it -> it.getString("number"))
                .orElse("");
        // A null template, a missing scope and a missing number all end as an empty code, which
        // this check rejects.
        if (HRStringUtils.isEmpty(this.entityCode)) {
            throw new KDHrdmException(ResManager.loadKDString("中间表模板的关联实体对象为空。",
                    "AbstractInitHandle_0", "hdtc-hrdm-business"));
        }
        // Must run after the reload above, because it reads uniquestring and groupfield from the
        // reloaded template.
        initTemplateKey();
    }

    /**
     * 获取需要处理处理描述
     *
     * @return 描述
     **/
    protected String getNeedHandleDesc() {
        return "";
    }

    /**
     * init runs first so that doHandle sees the loaded fields. The result is handleSuccess, which
     * stays true unless a subclass clears it.
     */
    public boolean handle() {
        init();
        if (LOG.isInfoEnabled()) {
            LOG.info(ResManager.loadKDString("正在进行{}操作，缓存表编码为{}，任务Id为{}。",
                    "AbstractInitHandle_1", "hdtc-hrdm-business"), getHandleDesc(), getMidTableNumber(), getTaskId());
        }
        doHandle();
        return this.handleSuccess;
    }

    /**
     * 启动任务
     */
    protected void startTask(List<DynamicObject> taskList) {
        // Both saves run in one required transaction. If either one fails, the whole unit is
        // marked for rollback, the error is logged and replaced by a generic KDHrdmException, and
        // the handle is always closed in finally.
        TXHandle required = TX.required();
        try {
            //保存任务分布式执行明细表
            execTaskDomainService.save(taskList.toArray(new DynamicObject[0]));
            savePExecTaskForInitTask(taskList);
        } catch (Exception ex) {
            required.markRollback();
            LOG.error(ex);
            throw new KDHrdmException(ResManager.loadKDString("保存任务信息异常，请稍后重试。",
                    "AbstractInitHandle_3", "hdtc-hrdm-business"));
        } finally {
            required.close();
        }
    }

    /**
     * 将父执行任务（pid为0）和当前执行明细关联到迁移任务
     */
    protected void savePExecTaskForInitTask(List<DynamicObject> taskList) {
        // Reloads the migration task and links the first execution task with pid 0 as its parent
        // task; if no task has pid 0, that link is left unchanged.
        DynamicObject task = initTaskDomainService.getTask(getHandleInfo().getTaskId());
        taskList.stream().filter(execTask -> execTask.getLong("pid") == 0).findFirst().ifPresent(pExecTask -> task.set("exectask", pExecTask));

        // The detail is null when no step detail matches the current operation, and currentdetail
        // is then set to null.
        DynamicObject taskExecDetail = this.getTaskExecDetail(task.getLong("id"));
        task.set("currentdetail", taskExecDetail);
        initTaskDomainService.save(task);
    }


    /**
     * Builds a parent execution task with index 0, status A, start time now, the migration task id
     * as batch number and the given pid. Its TaskInfo holds the pipe-joined keys, the serialized
     * filter, the page size and the tree-model flag; DistributeExecTaskService later parses this
     * info to split the rows into child tasks.
     */
    public DynamicObject buildTask(int count, QFilter qFilter, long pid, Integer pageSize) {
        DynamicObject dy = new HRBaseServiceHelper("hrdm_exectask").generateEmptyDynamicObject();
        // 任务序号
        dy.set("index", 0);
        // 任务ID
        dy.set("id", ORM.create().genLongId(dy.getDataEntityType()));
        // 编号
        dy.set("number", String.valueOf(dy.get("id")));
        // 任务批次号
        dy.set("batchnumber", getTaskId());
        // 预计执行数量
        dy.set("count", count);
        // 父任务id
        dy.set("pid", pid);
        // 任务状态
        dy.set("taskstatus", "A");
        // 操作类型
        dy.set("operatetype", getOperateType());
        // 任务开始时间
        dy.set("taskstarttime", new Date());
        // 任务步骤Id
        DynamicObject taskExecDetail = this.getTaskExecDetail(getTaskId());
        // The step id is only set when a detail for the current operation exists.
        if (taskExecDetail != null) {
            dy.set("taskexecdetailid", taskExecDetail.getLong("id"));
        }
        // 设置任务信息
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setBussinessKey(getBussinessKey());
        taskInfo.setGroupByKey(getGroupByKey());
        taskInfo.setQfilter(qFilter.toSerializedString());
        taskInfo.setMidTableNumber(getMidTableNumber());
        taskInfo.setEntityNumber(getEntityCode());
        taskInfo.setWriteInOperate(this.handleInfo.getWriteInOperate());
        taskInfo.setHisWriteInOperate(this.handleInfo.getHisWriteInOperate());
        taskInfo.setRollbackOperate(this.handleInfo.getRollbackOperate());
        taskInfo.setImportHisVersion(this.handleInfo.getImportHisVersion());
        taskInfo.setBizAreaNumber(this.handleInfo.getBizAreaNumber());
        taskInfo.setPageSize(pageSize);
        //设置是否为上下级关系
        taskInfo.setTreeModelResultMap(this.baseConfigDomainService.isTreeModel(getEntityCode(), getMidTableNumber()));
        // A serialization failure is logged and rethrown, so no task lacking its task info is
        // returned.
        try {
            HrdmDynamicObjectUtils.setBigText(dy, "taskinfo", JSONUtils.toString(taskInfo));
        } catch (IOException e) {
            LOG.error(e);
            throw new KDHrdmException(ResManager.loadKDString("构建任务异常",
                    "AbstractInitHandle_4", "hdtc-hrdm-business"));
        }
        return dy;
    }

    /**
     * 获取任务执行明细
     *
     * @param taskId 任务id
     **/
    protected DynamicObject getTaskExecDetail(long taskId) {
        // Looks up this migration task's step detail for the operation mapped from getOperateEnum,
        // limited to exectype 1, and returns the first match or null when there is none.
        String currOperation = TaskExecInfoDetailConstants.ENUM_OEPRATION_MAP.get(this.getOperateEnum());
        QFilter taskQFilter = new QFilter("inittask", "=", taskId).and("exectype", "=", "1").and("operation", "=", currOperation);
        DynamicObject[] queryResult = this.taskExecInfoDetailDomainService.query("id,execstatus,begindate,enddate,errormsg,errormsg_tag,operation,inittask", taskQFilter.toArray());
        if (queryResult != null && queryResult.length > 0) {
            return queryResult[0];
        } else {
            return null;
        }
    }

    /**
     * 业务唯一键（拼接）
     *
     * @return 业务唯一键
     */
    public String getBussinessKey() {
        return bussinessKey;
    }

    /**
     * 获取分组字段
     *
     * @return 分组字段
     */
    public String getGroupByKey() {
        return groupByKey;
    }

    /**
     * 获取业务唯一键（用于查询）
     *
     * @return 业务键
     */
    public String getBussinessKeyQuery() {
        return bussinessKeyQuery;
    }

    /**
     * Field list for queries that need both keys; business fields "name,number" and group field
     * "org" give "name,number,org".
     */
    public String getBussinessKeyAndGroupByKeyQuery() {
        return bussinessKeyQuery + "," + groupByKeyQuery;
    }

    /**
     * 初始化唯一键和分组字段
     */
    private void initTemplateKey() {
        // Fields are split on commas, trimmed, cleared of empty entries and sorted, so the same
        // fields in any order give the same key. For example " number, name" becomes "name|number"
        // for bussinessKey and "name,number" for the query form; groupfield is handled the same
        // way.
        String uniqueKey = getInitTemplateDyc().getString("uniquestring");
        Splitter splitter = Splitter.on(",").trimResults().omitEmptyStrings();
        List<String> numberList = Lists.newArrayList(splitter.splitToList(uniqueKey));
        Collections.sort(numberList);
        bussinessKey = Joiner.on("|").skipNulls().join(numberList);
        bussinessKeyQuery = Joiner.on(",").skipNulls().join(numberList);

        String groupByKeyStr = getInitTemplateDyc().getString("groupfield");
        List<String> groupByKeyList = Lists.newArrayList(splitter.splitToList(groupByKeyStr));
        Collections.sort(groupByKeyList);
        groupByKey = Joiner.on("|").skipNulls().join(groupByKeyList);
        groupByKeyQuery = Joiner.on(",").skipNulls().join(groupByKeyList);
    }

    /**
     * 获取handle的操作类型描述
     *
     * @return handle的操作类型
     */
    protected abstract String getOperateType();

    /**
     * 获取handle描述
     *
     * @return 描述
     */
    protected abstract String getHandleDesc();

    /**
     * 获取该步骤Handle
     *
     * @return 操作步骤
     */
    protected abstract OperateEnum getOperateEnum();

    /**
     * 获取过滤条件
     *
     * @return qfilter
     */
    protected QFilter getQFilter() {
        // Selects rows of this migration task whose initstatus is in the handle's status list.
        return new QFilter("hrdmtaskid", "=", getTaskId())
                .and(getNormalStatusQFilter());
    }

    /**
     * 获取过滤条件
     *
     * @return qfilter
     */
    protected QFilter[] getQFilters() {
        return this.getQFilter().toArray();
    }

    /**
     * 获取初始化状态的过滤条件
     *
     * @return qfilter
     */
    protected QFilter getNormalStatusQFilter() {
        return new QFilter("initstatus", "in", handleInfo.getHandleStatusList());
    }

    /**
     * 获取实体对象编码
     *
     * @return 实体对象编码
     */
    public String getEntityCode() {
        return entityCode;
    }

    /**
     * 进行处理
     */
    protected abstract void doHandle();

    /**
     * 获取中间表编码 需要进行判空
     *
     * @return key
     */
    public String getMidTableNumber() {
        return handleInfo.getMidTableNumber();
    }

    /**
     * 获取任务Id
     *
     * @return key
     */
    public long getTaskId() {
        return handleInfo.getTaskId();
    }

    /**
     * 获取初始化模板 需要进行判空
     *
     * @return key
     */
    public DynamicObject getInitTemplateDyc() {
        return initTemplateDyc;
    }

    /**
     * 获取引入实现项
     *
     * @return 数据
     */
    public DynamicObject getImplItemDyc() {
        return implItemDyc;
    }


    /**
     * Returns 0 until init has set the migration object.
     */
    public int getBatchDataVolume() {
        if (implItemDyc != null) {
            return implItemDyc.getInt("batchdatavolume");
        }
        return 0;
    }

    public MidTableHandleInfo getHandleInfo() {
        return handleInfo;
    }

    public int getCount() {
        return count;
    }

    protected void setCount(int count) {
        this.count = count;
    }
}
