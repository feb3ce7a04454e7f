/*
 * Declares the domain operations on asynchronous task records: starting a job, with or without a
 * user id, loading and saving task objects, building tasks from scene and object numbers, and
 * reading latest generation parameters.
 */
package kd.hdtc.hrdm.business.domain.asynctask;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAsyncTaskDomanService {


    String startJob();

    String startJob(long userId);

    DynamicObject get(long id);

    DynamicObject[] getExecuteTasks();

    void save(DynamicObject dy);

    void save(Collection<DynamicObject> dys);

    DynamicObject createTaskAndSave(Map<String, Object> customParams, String scenenum, String objnumber, Long showOrder);

    DynamicObject createTask(Map<String, Object> customParams, String scenenum, String objnumber, Long showOrder);

    Map<String, String> getLastestGenerateKey();

}
