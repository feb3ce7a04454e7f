/*
 * Starts and tracks a data comparison run. startComparison loads the comparison record and builds
 * a DataCpInfo from it: its intermediate-table settings, init task filter, configuration JSON and
 * the special-entity setting. PaginationService splits the work into execution task objects. Those
 * tasks are saved in one transaction together with the comparison's cpstatus "B". Each task then
 * runs asynchronously on the shared thread pool. After a task finishes or fails, its worker recounts
 * the finished tasks in storage and rewrites the comparison's progress, and the worker that finds all
 * tasks done also stores the result counts. All workers share one DynamicObject for the
 * comparison.
 */
package kd.hdtc.hrdm.business.domain.datacomparison.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.util.JSONUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.datacomparison.ICpExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.datacomparison.ICpResultDataDomainService;
import kd.hdtc.hrdm.business.domain.datacomparison.IDataComparisonDomainService;
import kd.hdtc.hrdm.business.domain.datacomparison.entity.IDataComparisonEntityService;
import kd.hdtc.hrdm.business.factory.BaseConfigServiceHelper;
import kd.hdtc.hrdm.business.factory.ThreadPoolFactory;
import kd.hdtc.hrdm.business.service.datacomparison.DtatComparisonDealCoreDeal;
import kd.hdtc.hrdm.business.service.datacomparison.PaginationService;
import kd.hdtc.hrdm.common.bean.DataCpInfo;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.ExceptionUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 数据比对领域服务实现
 **/
public class DataComparisonDomainServiceImpl implements IDataComparisonDomainService {

    /**
     * LOG
     */
    private static Log LOG = LogFactory.getLog(DataComparisonDomainServiceImpl.class);

    /**
     * 数据比对实体服务
     */
    private final IDataComparisonEntityService dataComparisonEntityService = ServiceFactory.getService(IDataComparisonEntityService.class);

    /**
     * 执行任务领域服务
     */
    private final ICpExecTaskDomainService cpExecTaskDomainService = ServiceFactory.getService(ICpExecTaskDomainService.class);

    /**
     * 数据比对结果领域服务
     */
    private final ICpResultDataDomainService cpResultDataDomainService = ServiceFactory.getService(ICpResultDataDomainService.class);

    /**
     * 数据比对开始
     *
     * @param id 主键
     */
    @Override
    public void startComparison(Long id) {
        // A null or empty id, or an id with no stored record, ends the call silently, with no
        // tasks created and no status changed.
        if (ObjectUtils.isEmpty(id)) {
            return;
        }
        DynamicObject dataComparison = queryById(id);
        if (dataComparison == null) {
            return;
        }
        // 组装
        DataCpInfo dataCpInfo = structDataCpInfo(dataComparison);

        // The whole DataCpInfo is serialized for the log. A serialization failure is rethrown
        // unchecked, which stops the start before anything is saved.
        try {
            LOG.info("dataCpInfo: {}", JSONUtils.toString(dataCpInfo));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // paginate() returns task objects that are only persisted in the transaction below,
        // together with the status change.
        PaginationService paginationService = new PaginationService(dataCpInfo);

        // 分批任务列表
        List<DynamicObject> taskList = paginationService.paginate();


        // 更新数据比对状态为执行中
        dataComparison.set("cpstatus", "B");

        // 在一个事务中，执行保存和更新操作，保证数据的一致性
        saveTasksAndComparison(taskList, dataComparison);

        // Submission happens only after the save, so every task already has a stored row before a
        // worker updates it or recounts statuses.
        ThreadExecutorService threadExecutorService = ThreadPoolFactory.getInstance().getThreadExecutorService();

        // Each task becomes one pool job. The RequestContext and OperationContext are captured on
        // the calling thread and handed to the pool, so every job runs under the caller's context.
        taskList.forEach(execTask -> {
            threadExecutorService.execute(() -> {
                // taskList.size() is passed as the fixed total that each worker uses for the
                // progress ratio and the completion test.
                executeCompareTask(execTask, dataComparison, id, taskList.size());
            }, "hdtc.hrdm.init.datacomparison", RequestContext.get(), OperationContext.get());
        });
    }

    /**
     * 保存任务列表并更新数据比对状态
     *
     * @param taskList       任务列表
     * @param dataComparison 数据比对
     */
    private void saveTasksAndComparison(List<DynamicObject> taskList, DynamicObject dataComparison) {
        // TX.required gives a transaction around both saves. After markRollback, neither the tasks
        // nor the "B" status persist.
        try (TXHandle tx = TX.required()) {
            try {
                // 保存任务列表
                cpExecTaskDomainService.saveTasks(taskList);

                // 更新数据比对状态
                dataComparisonEntityService.save(dataComparison);
            } catch (Exception e) {
                // 回滚事务
                tx.markRollback();
                // Rethrowing after marking rollback makes startComparison fail before any task is
                // submitted to the pool.
                throw e;
            }
        }
    }

    /**
     * 执行比对任务，处理异常并更新任务状态和刷新数据比对进度
     * <p>
     * 该方法尝试执行一个比对任务，同时捕获和处理可能的异常，确保任务状态的正确更新和数据比对进度的刷新
     *
     * @param execTask       执行任务
     * @param dataComparison 数据比对
     * @param id             数据比对ID
     * @param taskCount      任务总数
     */
    private void executeCompareTask(DynamicObject execTask, DynamicObject dataComparison, Long id, int taskCount) {
        // Throwable is caught so that errors from the comparison handler or the progress refresh
        // still leave the task stored as "D", with its stack trace in result and an end time. A
        // task stored as "D" counts as finished too, so the comparison still ends; only a second
        // failure of the refresh propagates to the pool.
        try {
            // 1. 设置任务状态为执行中
            execTask.set("taskstatus", "B");
            // 2. 设置任务开始时间为当前时间
            execTask.set("taskstarttime", new Date());
            // 3. 保存任务状态和开始时间
            cpExecTaskDomainService.saveTasks(Lists.newArrayList(execTask));

            // 4. 执行比对处理
            new DtatComparisonDealCoreDeal(execTask).handle();

            // 5. 设置任务状态为已完成
            execTask.set("taskstatus", "C");
            // 6. 设置任务结束时间为当前时间
            execTask.set("taskendtime", new Date());
            // 7. 保存任务状态和结束时间
            cpExecTaskDomainService.saveTasks(Lists.newArrayList(execTask));

            // 8. 刷新数据比对进度
            refreshComparisonProgress(dataComparison, id, taskCount);
        } catch (Throwable e) {
            // 9. 记录异常信息
            LOG.error("dataComparison task execute error", e);
            // 10. 设置任务异常信息
            HrdmDynamicObjectUtils.setBigText(execTask, "result", ExceptionUtils.getStackTraceString(e));
            // 11. 设置任务状态为执行异常
            execTask.set("taskstatus", "D");
            // 12. 设置任务结束时间为当前时间
            execTask.set("taskendtime", new Date());
            // 13. 保存任务异常状态和结束时间
            cpExecTaskDomainService.saveTasks(Lists.newArrayList(execTask));
            // 14. 刷新数据比对进度
            refreshComparisonProgress(dataComparison, id, taskCount);
        }
    }

    /**
     * 刷新比对进度
     *
     * @param dataComparison 数据比对实体对象，包含比对的基本信息
     * @param id             数据比对的ID，用于查询相关联的任务
     * @param taskCount      总任务数量，用于计算比对进度
     */
    private synchronized void refreshComparisonProgress(DynamicObject dataComparison, Long id, int taskCount) {
        // 查询指定数据比对的子任务
        DynamicObject[] sonTask = cpExecTaskDomainService.queryByDataCpId(id);
        // 统计已结束（完成或异常）任务的数量
        long count = Arrays.stream(sonTask).filter(x -> HRStringUtils.equalsAny(x.getString("taskstatus"), "C", "D")).count();
        // 当已结束任务数量等于总任务数量时，更新比对状态为完成，并设置进度为1
        if (count == taskCount) {
            // Completion branch: every task read back is "C" or "D", e.g. 8 of 8. The three counts
            // below are read from stored result rows, not accumulated in memory, so they cover
            // what every worker has saved.
            dataComparison.set("cpstatus", "C");
            // cprogressp is a fraction, not a percentage. With 3 of 8 tasks done, the other branch
            // stores 3/8 = 0.375, rounded HALF_UP to two places as 0.38. Completion stores 1.
            dataComparison.set("cprogressp", 1);
            dataComparison.set("cpcount", this.cpResultDataDomainService.countTotal(id));
            dataComparison.set("diffcount", this.cpResultDataDomainService.countDiff(id));
            dataComparison.set("cpsamecount", this.cpResultDataDomainService.countSame(id));
        } else {
            // 计算并设置比对进度
            dataComparison.set("cprogressp", BigDecimal.valueOf(count)
                    .divide(BigDecimal.valueOf(taskCount), 2, RoundingMode.HALF_UP).doubleValue());
        }
        // 保存更新后的数据比对信息
        dataComparisonEntityService.save(dataComparison);
    }

    /**
     * 格式化转换方法
     * <p>
     * 该方法将输入的包含逗号分隔的字符串转换为以竖线("|")分隔的字符串，去除空值和首尾空格，并按字典序排序
     *
     * @return 格式化后的字符串
     */
    private String formatConversion(String str) {
        // No intermediate table: the key stays null.
        if (str == null) {
            return null;
        }
        // 定义分隔符为逗号
        final String SEPARATOR = ",";
        // 配置字符串处理器，设置分隔符，去除结果中的空字符串和首尾空格
        Splitter splitter = Splitter.on(SEPARATOR).trimResults().omitEmptyStrings();
        // 分割字符串并转换为列表
        List<String> numberList = Lists.newArrayList(splitter.splitToList(str));

        // 对列表进行升序排序
        Collections.sort(numberList);

        // 配置列表处理器，设置连接符为竖线，跳过null值
        Joiner joiner = Joiner.on("|").skipNulls();
        // Example: " b, a,,c " splits into [b, a, c] after trimming and dropping the empty piece,
        // sorts to [a, b, c] and joins to "a|b|c". The same keys in any order therefore give the
        // same string.
        return joiner.join(numberList);
    }

    /**
     * 构建数据比对信息对象
     * <p>
     * 该方法根据传入的数据比对对象实体，构建并返回一个数据比对信息对象，包含比对所需的各种信息
     * 如实体类编号、比对规则、主实体和子实体等
     *
     * @param dataComparison 数据比对对象实体
     * @return 返回构造好的数据比对信息对象
     */
    private DataCpInfo structDataCpInfo(DynamicObject dataComparison) {
        // 从数据比对对象实体中获取实体类编号
        String entityNumber = dataComparison.getDynamicObject("entityobjscope").getString("id");

        // The intermediate table reference may be empty. In that case the table number, unique
        // string and group field all stay null.
        DynamicObject mediateTable = dataComparison.getDynamicObject("mediatetable");

        String interMediateTable = mediateTable == null ? null : mediateTable.getString("intermediatetable");
        // 获取中间表中的比较栏
        String uniqueString = mediateTable == null ? null : mediateTable.getString("uniquestring");
        // 获取中间表中的group栏
        String groupField = mediateTable == null ? null : mediateTable.getString("groupfield");
        // 初始化数据比对信息对象
        DataCpInfo dataCpInfo = new DataCpInfo();
        // 设置数据比对记录id
        dataCpInfo.setDataComparisonId(dataComparison.getLong("id"));

        // The group and business keys below are normalized by formatConversion into sorted,
        // pipe-joined form.
        dataCpInfo.setMidTableNumber(interMediateTable);

        // 设置比较栏
        dataCpInfo.setBussinessKey(formatConversion(uniqueString));

        // 设置group栏
        dataCpInfo.setGroupByKey(formatConversion(groupField));

        // 设置QFilters
        dataCpInfo.setqFilter(getQFilters(dataComparison.getDynamicObject("inittask").getLong("id")));

        // 设置实体类编号
        dataCpInfo.setEntityNumber(entityNumber);
        // 从数据比对对象实体中获取配置信息
        String configInfo = HrdmDynamicObjectUtils.getBigText(dataComparison, "configinfo");

        // configinfo is read as big text and parsed as JSON into a map. The cprule entry on the
        // next line is expected to be present.
        Map<String, Object> configInfoMap = parseConfigInfo(configInfo);

        // The comparison rule is passed on as the string form of whatever value cprule holds.
        dataCpInfo.setCpRule(configInfoMap.get("cprule").toString());
        // 读取特殊实体配置信息
        String specialEntityStr = BaseConfigServiceHelper.get("datacp.special.entity");
        // 解析特殊实体配置信息为JSON对象
        JSONObject root = JSON.parseObject(specialEntityStr);
        // 获取数组节点
        JSONArray mainEntities = root.getJSONArray("mainEntities");

        // 遍历数组节点
        for (int i = 0; i < mainEntities.size(); i++) {
            // Each entry of the datacp.special.entity setting names a main entity, its
            // sub-entities and the sub-entity key. The first entry whose mainEntity equals
            // entityNumber (the id string of the entityobjscope reference) is applied, and the
            // loop stops. If no entry matches, these DataCpInfo fields are left unset here.
            JSONObject item = mainEntities.getJSONObject(i);
            // 主实体
            String mainEntity = item.getString("mainEntity");
            // 子实体主键
            String subEntityPrimaryKey = item.getString("subEntityPrimaryKey");
            // 子实体
            List<String> subEntities = item.getJSONArray("subEntities").toJavaList(String.class);
            // 判断是否为特殊实体
            if (HRStringUtils.equals(entityNumber, mainEntity)) {
                // 标记为主实体
                dataCpInfo.setMainEntity(true);
                // 设置子实体列表
                dataCpInfo.setSubEntityNumbers(subEntities);
                // 设置子实体主键
                dataCpInfo.setSubEntityPrimaryKey(subEntityPrimaryKey);
                // 退出循环
                break;
            }
        }
        // 返回构建完成的数据比对信息对象
        return dataCpInfo;
    }

    /**
     * 根据编号查询单条
     *
     * @param number 编号
     */
    @Override
    public DynamicObject queryByNumber(String number) {
        // A blank number returns null without querying.
        if (HRStringUtils.isEmpty(number)) {
            return null;
        }
        // Full objects are loaded by number. If several match, only the first one returned is
        // used.
        DynamicObject[] dys = dataComparisonEntityService.loadDynamicObjectArray(new QFilter[]{
                new QFilter("number", QCP.equals, number)
        });
        // No match returns null rather than an empty object.
        if (ObjectUtils.isEmpty(dys)) {
            return null;
        }
        return dys[0];
    }

    /**
     * 根据id查询单条
     *
     * @param id id
     * @return DynamicObject
     */
    @Override
    public DynamicObject queryById(Long id) {
        // A null or empty id returns null without querying.
        if (ObjectUtils.isEmpty(id)) {
            return null;
        }
        // startComparison reads several references from this loaded object and later saves the
        // same instance back with new status and progress.
        DynamicObject[] dys = dataComparisonEntityService.loadDynamicObjectArray(new QFilter[]{
                new QFilter("id", QCP.equals, id)
        });
        // A missing record returns null, which startComparison treats as nothing to do.
        if (ObjectUtils.isEmpty(dys)) {
            return null;
        }
        return dys[0];
    }

    /**
     * Builds the row filter carried in DataCpInfo: rows tied to the given init task id whose
     * initstatus equals OperateEnum.SYNCBIZ's success status. It is serialized because DataCpInfo
     * holds the filter as text.
     */
    private String getQFilters(Long taskId) {
        QFilter qFilter = new QFilter("hrdmtaskid", QCP.equals, taskId);
        qFilter = qFilter.and(new QFilter("initstatus", QCP.equals, OperateEnum.SYNCBIZ.getSuccessStatus()));
        return qFilter.toSerializedString();
    }

    /**
     * The unchecked cast assumes the JSON root is an object. A parse failure becomes a
     * KDHrdmException carrying only the original message.
     */
    private Map<String, Object> parseConfigInfo(String configInfo) {
        try {
            return (Map<String, Object>) JSONUtils.cast(configInfo, Map.class);
        } catch (IOException e) {
            throw new KDHrdmException(e.getMessage());
        }
    }
}
