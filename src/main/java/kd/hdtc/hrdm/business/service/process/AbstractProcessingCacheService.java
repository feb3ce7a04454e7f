/*
 * Reports the progress of an initialization task as a total and a finished count, keeping both in
 * a shared distributed cache so repeated polls avoid the database. get picks the latest top-level
 * exec task for a detail row, then getProcessingInfoFromCache reads or builds a JSON task-info
 * entry and getFinishCount reads or rebuilds the finished counter. Writers elsewhere call
 * refreshFinishCountInCache to recount from the database, and clearCache drops both entries. Every
 * cache key is prefixed by the current account id, and each write is guarded by a distributed lock
 * named after the key it protects.
 */
package kd.hdtc.hrdm.business.service.process;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.config.IInitBaseConfigDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.factory.BaseConfigServiceHelper;
import kd.hdtc.hrdm.common.bean.vo.TaskProcessingVO;
import kd.hdtc.hrdm.common.constants.TaskExecInfoDetailConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class AbstractProcessingCacheService implements IProcessingService {

    private static final Log LOG = LogFactory.getLog(AbstractProcessingCacheService.class);

    private static final String FINISH_COUNT = "finishcount";
    private static final String TASK_PROCESSING_KEY = "_appcache_task_processing_";
    /**
     * Operations whose finished count can be recounted from the database when the cached counter
     * is gone; for any other operation a missing counter reads as zero.
     */
    private static final Set<OperateEnum> PAGE_OPERATE_SET =
        ImmutableSet.of(OperateEnum.INITCHECK, OperateEnum.BIZCHECK, OperateEnum.SYNCBIZ);
    private DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    private IInitExecTaskDomainService execTaskDomainService = ServiceFactory.getService(IInitExecTaskDomainService.class);

    /**
     * getKey
     *
     * @param taskId      批次id
     * @param execTaskId  任务id
     * @param key         key
     * @return String
     */
    private static String getKey(long taskId, long execTaskId, String key) {
        // For "taskinfo", taskId 10 and execTaskId 20 this gives the account id followed by
        // "._appcache_task_processing_taskinfo_10_20".
        return new StringBuilder(CacheKeyUtil.getAcctId()).append(".").append(TASK_PROCESSING_KEY)
            .append(key).append("_").append(taskId).append("_").append(execTaskId).toString();
    }

    @Override
    public TaskProcessingVO get(long taskId, DynamicObject taskExecDetail) {
        // A：触发方案
        if ("A".equals(taskExecDetail.getString("operation"))) {
            // Trigger-schema details carry no cached progress here and are answered with zero
            // counts.
            return TaskProcessingVO.getInstance(0L, 0L, OperateEnum.TRIGGER_SCHEMA, taskExecDetail);
        }

        // Only top-level exec tasks (pid 0) of this detail row are considered; their children are
        // what the finished counter counts.
        QFilter qFilter = new QFilter("taskexecdetailid", "=", taskExecDetail.getLong("id"))
                .and("pid", "=", 0L);
        DynamicObject[] execTaskArr = execTaskDomainService.queryExecTaskByIdList(qFilter);

        // With no exec task yet, zero counts are returned, labelled with the enum mapped from the
        // detail's operation code.
        if (execTaskArr.length == 0) {
            OperateEnum operateEnum = TaskExecInfoDetailConstants.OPERATION_ENUM_MAP.get(taskExecDetail.getString("operation"));
            return TaskProcessingVO.getInstance(0L, 0L, operateEnum, taskExecDetail);
        }
        // 取开始时间最晚的执行任务
        List<DynamicObject> execTasks = Arrays.stream(execTaskArr)
                .sorted(Comparator.comparing(dy -> dy.getDate("taskstarttime")))
                .collect(Collectors.toList());
        // The list is sorted ascending by start time, so the last element is the exec task started
        // most recently.
        return getProcessingInfoFromCache(taskId, execTasks.get(execTasks.size() - 1), taskExecDetail);
    }

    @Override
    public void clearCache(DynamicObject task) {
        long taskId = task.getLong("id");
        LOG.info("clear_cache_start: {}", taskId);
        // The lock name equals the task-info cache key, so removal cannot interleave with the
        // locked write in getProcessingInfoFromCache.
        try (DLock dLock = DLock.create(getKey(taskId, task.getLong("exectask.id"), "taskinfo"))) {
            dLock.lock();
            cache.remove(getKey(taskId, task.getLong("exectask.id"), "taskinfo"));
            cache.remove(getFinishKey(task.getLong("id"), task.getLong("exectask.id")));
        }
    }

    /**
     * Lock wait time used when writing task info: cached value first, else the configured value
     * capped at 5000, else 1000.
     */
    private Long getTimeoutMillis() {
        String timeoutMillisStr = (String) cache.get("global.default.lock.timeoutMillis");
        if (HRStringUtils.isEmpty(timeoutMillisStr)) {
            try (DLock dLock = DLock.create("global.default.lock.timeoutMillis")) {
                // Only one node loads the configured value; a node that cannot take the lock at
                // once falls back to 1000 instead of waiting.
                if (dLock.tryLock()) {
                    Long timeoutMillis = Long.parseLong(BaseConfigServiceHelper.get("global.default.lock.timeoutMillis"));
                    // 最大锁阻塞超时时间5秒
                    if (timeoutMillis > 5000) {
                        // A configured 8000, for example, is stored and returned as 5000.
                        timeoutMillis = 5000L;
                    }
                    cache.put("global.default.lock.timeoutMillis", String.valueOf(timeoutMillis));
                    return timeoutMillis;
                }
            }
            return 1000L;
        }
        timeoutMillisStr = (String) cache.get("global.default.lock.timeoutMillis");
        return Long.parseLong(timeoutMillisStr);
    }

    @Override
    public void refreshFinishCountInCache(DynamicObject execTask) {
        // The key is built from the batch number and the parent id, the same shape getFinishCount
        // reads using the top-level exec task's id.
        long taskId = execTask.getLong("batchnumber");
        long pid = execTask.getLong("pid");
        String finishCountCacheKey = getFinishKey(taskId, pid);
        createFinishCountCache(pid, finishCountCacheKey);
        cache.expireAfter(finishCountCacheKey, getExpireTime());
    }

    /**
     * Recounts the finished children of pid from the database under a blocking lock on the counter
     * key, caches the result with the configured expiry and returns it.
     */
    private Long createFinishCountCache(Long pid, String finishCountCacheKey) {
        try (DLock dLock = DLock.create(finishCountCacheKey)) {
            dLock.lock();
            Long finishCountByPid = execTaskDomainService.getFinishCountByPid(pid);
            cache.put(finishCountCacheKey, String.valueOf(finishCountByPid));
            cache.expireAfter(finishCountCacheKey, getExpireTime());
            return finishCountByPid;
        }
    }

    private TaskProcessingVO getProcessingInfoFromCache(long taskId, DynamicObject execTask, DynamicObject taskExecDetail) {
        long execTaskId = execTask.getLong("id");
        String taskInfoCacheKey = getKey(taskId, execTaskId, "taskinfo");
        LOG.debug("The taskInfoCacheKey is:{}", taskInfoCacheKey);
        String taskInfoStr = (String) cache.get(taskInfoCacheKey);
        if (StringUtils.isEmpty(taskInfoStr)) {
            // On a cache miss the task info is rebuilt from the exec task row itself.
            taskInfoStr = getTaskInfo(execTask);
            if (HRStringUtils.isEmpty(taskInfoStr)) {
                LOG.info(ResManager.loadKDString("当前没有正在执行的任务。",
                    "AbstractProcessingCacheService_0", "hdtc-hrdbs-business"));
                return TaskProcessingVO.getInstance();
            }

            try (DLock dLock = DLock.create(taskInfoCacheKey)) {
                // 限时加锁，成功后写入缓存
                if (dLock.tryLock(getTimeoutMillis())) {
                    LOG.info("put taskinfo cache success, taskId: {} ", taskId);
                    cache.put(taskInfoCacheKey, taskInfoStr);
                    cache.expireAfter(taskInfoCacheKey, getExpireTime());
                }
            }
        }
        Map<String, String> taskInfoMap = parseTaskInfo(taskInfoStr);
        // "pid" in the map holds the exec task's own id, which serves as the parent id when the
        // counter has to be recounted.
        long finishCount = getFinishCount(taskId, execTaskId, taskInfoMap);
        Long totalCount = Long.valueOf(taskInfoMap.get("count"));
        OperateEnum operateEnum = OperateEnum.getOperateEnumByOperateType(taskInfoMap.get("operatetype"));

        return TaskProcessingVO.getInstance(totalCount, finishCount, operateEnum, taskExecDetail);
    }

    private Long getFinishCount(long taskId, long execTaskId, Map<String, String> taskInfoMap) {
        String finishCountCacheKey = getFinishKey(taskId, execTaskId);
        String finishCountStr = (String) cache.get(finishCountCacheKey);
        // A cached value that is empty or not numeric is treated as a miss.
        if (!HRStringUtils.isEmpty(finishCountStr) && NumberUtils.isCreatable(finishCountStr)) {
            return Long.valueOf(finishCountStr);
        }
        OperateEnum operateEnum = OperateEnum.getOperateEnumByOperateType(taskInfoMap.get("operatetype"));
        LOG.info("finish cache expired.finishCountCacheKey:{}, cacheVal:{}", finishCountCacheKey, finishCountStr);
        if (PAGE_OPERATE_SET.contains(operateEnum)) {
            Long pid = Long.valueOf(taskInfoMap.get("pid"));
            return createFinishCountCache(pid, finishCountCacheKey);
        }
        return 0L;
    }

    private Map<String, String> parseTaskInfo(String taskInfoStr) {
        if (StringUtils.isNotEmpty(taskInfoStr)) {
            try {
                // Returns an empty map when the string is empty or not valid JSON.
                return HRJSONUtils.cast(taskInfoStr, Map.class);
            } catch (IOException ex) {
                LOG.error("json convert error", ex);
            }
        }
        return Maps.newHashMap();
    }

    private String getTaskInfo(DynamicObject execTask) {
        if (execTask == null) {
            return null;
        }
        Map<String, String> paramMap = Maps.newHashMap();
        paramMap.put("operatetype", execTask.getString("operatetype"));
        // Values are stored as strings, e.g. {"operatetype": ..., "pid": "123", "count": "50"},
        // and read back with Long.valueOf.
        paramMap.put("pid", execTask.getString("id"));
        paramMap.put("count", execTask.getString("count"));
        LOG.info("Current taskInfo from db is:{}", paramMap.toString());
        try {
            return HRJSONUtils.toString(paramMap);
        } catch (IOException ex) {
            LOG.error(ex);
            return null;
        }
    }

    private String getFinishKey(long taskId, long execTaskId) {
        return new StringBuilder(CacheKeyUtil.getAcctId())
            .append(".").append(TASK_PROCESSING_KEY)
            .append(FINISH_COUNT).append("_").append(taskId).append("_").append(execTaskId).toString();
    }

    /**
     * 查询缓存过期时间
     *
     * @return 过期时间
     */
    private int getExpireTime() {
        // Reads "progress.expire.time" on every call; the value is passed to expireAfter and must
        // parse as an int.
        IInitBaseConfigDomainService initBaseConfigDomainService = ServiceFactory.getService(IInitBaseConfigDomainService.class);
        String progressExpireTime = initBaseConfigDomainService.get("progress.expire.time");
        if (StringUtils.isEmpty(progressExpireTime)) {
            // 未配置时默认600
            return 600;
        }
        return Integer.parseInt(progressExpireTime);
    }
}
