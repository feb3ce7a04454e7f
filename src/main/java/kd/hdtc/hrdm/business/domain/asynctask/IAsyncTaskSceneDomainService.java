/*
 * Declares lookup of one asynchronous task scene record by id.
 */
package kd.hdtc.hrdm.business.domain.asynctask;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAsyncTaskSceneDomainService {


    DynamicObject get(long id);

}
