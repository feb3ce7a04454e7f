/*
 * Creates, stores and dispatches asynchronous task records, and hands all persistence to the
 * entity service obtained from ServiceFactory. A caller builds a task with createTask, or with
 * createTaskAndSave to store it at once, then calls startJob with its id so the scheduler runs
 * InitAsyncTask for that one task. The no-argument startJob instead dispatches a job flagged
 * isBatch. Both dispatch paths share buildJobInfo, so every job runs under the current user with a
 * new id. getLastestGenerateKey reads the latest stored parameters and keeps only each one's
 * generateKey value.
 */
package kd.hdtc.hrdm.business.domain.asynctask.impl;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.asynctask.IAsyncTaskDomanService;
import kd.hdtc.hrdm.business.domain.asynctask.entity.IAsyncTaskEntityService;
import kd.hdtc.hrdm.business.task.InitAsyncTask;
import kd.hdtc.hrdm.common.enums.HRDMErrorEnum;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hr.hbp.common.util.HRJSONUtils;

public class AsyncTaskDomanServiceImpl implements IAsyncTaskDomanService {

    private static Log LOG = LogFactory.getLog(AsyncTaskDomanServiceImpl.class);

    private IAsyncTaskEntityService asyncTaskEntityService = ServiceFactory.getService(IAsyncTaskEntityService.class);

    @Override
    public String startJob() {
        JobInfo jobInfo = buildJobInfo();
        // The job carries only isBatch=true and no task id, unlike the single-task overload below.
        Map<String, Object> params = ImmutableMap.of("isBatch", true);
        jobInfo.setParams(params);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    @Override
    public String startJob(long asyncTaskId) {
        JobInfo jobInfo = buildJobInfo();
        // Only the id travels with the job; the task record itself is not passed along.
        Map<String, Object> params = ImmutableMap.of("asyncTaskId", asyncTaskId);
        jobInfo.setParams(params);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    @Override
    public DynamicObject get(long id) {
        return asyncTaskEntityService.get(id);
    }

    @Override
    public DynamicObject[] getExecuteTasks() {
        return asyncTaskEntityService.getExecuteTasks();
    }

    @Override
    public void save(DynamicObject dynamicObject) {
        asyncTaskEntityService.save(dynamicObject);
    }

    @Override
    public void save(Collection<DynamicObject> dynamicObjectCollection) {
        // An empty collection becomes an empty array and is still handed to the entity service.
        asyncTaskEntityService.save(dynamicObjectCollection.toArray(new DynamicObject[0]));
    }

    @Override
    public DynamicObject createTaskAndSave(Map<String, Object> paramMap, String objNumber, String operateType, Long taskSceneId) {
        DynamicObject dy = this.createTask(paramMap, objNumber, operateType, taskSceneId);
        this.asyncTaskEntityService.save(dy);
        return dy;
    }

    @Override
    public DynamicObject createTask(Map<String, Object> paramMap, String objNumber, String operateType, Long taskSceneId) {
        // Builds the record in memory only; nothing is stored until save or createTaskAndSave
        // runs.
        DynamicObject dynamicObject = asyncTaskEntityService.generateEmptyDynamicObject();
        dynamicObject.set("starttime", new Date());
        dynamicObject.set("objnumber", objNumber);
        try {
            // Parameters are stored as a JSON string; a serialization failure is rethrown as
            // KDHrdmException with JSON_PARSE_ERROR, so no half-filled record is returned.
            dynamicObject.set("params_tag", HRJSONUtils.toString(paramMap));
        } catch (IOException ex) {
            throw new KDHrdmException(HRDMErrorEnum.JSON_PARSE_ERROR, ex);
        }
        dynamicObject.set("operatetype", operateType);
        // New tasks always start with status "10"; tasktype holds the scene id, which may be null.
        dynamicObject.set("status", "10");
        dynamicObject.set("tasktype", taskSceneId);
        return dynamicObject;
    }

    @Override
    public Map<String, String> getLastestGenerateKey() {
        Map<String, String> paramMap = this.asyncTaskEntityService.queryEntityLastestParams();
        // Each stored params JSON is reduced to its generateKey; the merge function keeps the
        // first value, but the keys come from a map, so they never collide.
        return paramMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, it -> {
                    return this.getGenerateKey(it.getValue());
                }, (o1, o2) -> o1));
    }

    /**
     * The cast is unchecked, so values are assumed to be strings. Any parse or cast failure is
     * logged and yields "", as does JSON with no generateKey entry, so one bad row never aborts
     * the whole map.
     */
    private String getGenerateKey(String param) {
        try {
            Map<String, String> map = (Map<String, String>) HRJSONUtils.cast(param, Map.class);
            return map.getOrDefault("generateKey", "");
        } catch (Exception ex) {
            LOG.error(ex);
            return "";
        }
    }

    public static JobInfo buildJobInfo() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hrdm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        // A fresh random id on every call keeps each dispatched job distinct, even for the same
        // task.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(InitAsyncTask.class.getName());
        return jobInfo;
    }
}
