/*
 * Reads async task scene records by id, passing each lookup straight to the scene entity service
 * obtained from ServiceFactory when the instance is created.
 */
package kd.hdtc.hrdm.business.domain.asynctask.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.asynctask.IAsyncTaskSceneDomainService;
import kd.hdtc.hrdm.business.domain.asynctask.entity.IAsyncTaskSceneEntityService;

public class AsyncTaskSceneDomainServiceImpl implements IAsyncTaskSceneDomainService {
    IAsyncTaskSceneEntityService asyncTaskSceneEntityService = ServiceFactory.getService(IAsyncTaskSceneEntityService.class);

    @Override
    public DynamicObject get(long id) {
        return asyncTaskSceneEntityService.get(id);
    }
}
