/*
 * Declares lookup by id of an asynchronous task scene record, using the shared base-entity service
 * contract.
 */
package kd.hdtc.hrdm.business.domain.asynctask.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IAsyncTaskSceneEntityService extends IBaseEntityService {

    public  DynamicObject get(long id);

}
