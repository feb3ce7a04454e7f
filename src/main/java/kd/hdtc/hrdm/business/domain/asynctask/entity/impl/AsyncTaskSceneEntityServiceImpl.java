/*
 * Loads asynchronous task scene records from entity hrdm_asynctaskscene, with only the
 * autoretrytimes, number and autoretry fields filled in.
 */
package kd.hdtc.hrdm.business.domain.asynctask.entity.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.asynctask.entity.IAsyncTaskSceneEntityService;

public class AsyncTaskSceneEntityServiceImpl extends AbstractBaseEntityService implements IAsyncTaskSceneEntityService {
    private static final String OPEARTE_SELECT_PROPERTIES = "autoretrytimes, number, autoretry";

    public AsyncTaskSceneEntityServiceImpl() {
        super("hrdm_asynctaskscene");
    }


    @Override
    public DynamicObject get(long id) {
        // Returns the first matching scene, or null when none has the id.
        DynamicObject[] dys = query(OPEARTE_SELECT_PROPERTIES, new QFilter("id", "=", id).toArray());
        if (Objects.nonNull(dys) && dys.length > 0) {
            return dys[0];
        }
        return null;
    }

}
