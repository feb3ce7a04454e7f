/*
 * Declares entity-level access to asynchronous task records: lookup by id, tasks due for
 * execution, and the latest successful parameters for each object.
 */
package kd.hdtc.hrdm.business.domain.asynctask.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IAsyncTaskEntityService  extends IBaseEntityService {

    DynamicObject get(long id);

    DynamicObject[] getExecuteTasks();

    Map<String, String> queryEntityLastestParams();
}
