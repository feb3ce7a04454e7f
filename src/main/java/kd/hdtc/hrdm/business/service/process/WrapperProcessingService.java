/*
 * Base for decorators that forward cache upkeep to an inner service; wrap must be called before
 * clearCache or refreshFinishCountInCache, which use the field unchecked.
 */
package kd.hdtc.hrdm.business.service.process;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class WrapperProcessingService implements IProcessingService {
    protected IProcessingService processingService;

    public void wrap(final IProcessingService processingService) {
        this.processingService = processingService;
    }

    @Override
    public void clearCache(final DynamicObject task) {
        processingService.clearCache(task);
    }

    @Override
    public void refreshFinishCountInCache(final DynamicObject execTask) {
        processingService.refreshFinishCountInCache(execTask);
    }
}
