/*
 * Declares the domain operations on asynchronous task records: starting a job, with or without a
 * task id, loading and saving task objects, building tasks from object numbers, operate types and
 * scene ids, and reading latest generation parameters.
 */
package kd.hdtc.hrdm.business.domain.asynctask;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAsyncTaskDomanService {


    String startJob();

    String startJob(long asyncTaskId);

    DynamicObject get(long id);

    DynamicObject[] getExecuteTasks();

    void save(DynamicObject dy);

    void save(Collection<DynamicObject> dys);

    DynamicObject createTaskAndSave(Map<String, Object> customParams, String objNumber, String operateType, Long taskSceneId);

    DynamicObject createTask(Map<String, Object> customParams, String objNumber, String operateType, Long taskSceneId);

    Map<String, String> getLastestGenerateKey();

}
