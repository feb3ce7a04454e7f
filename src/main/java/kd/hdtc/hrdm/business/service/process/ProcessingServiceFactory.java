/*
 * Builds the service chain once per class load: the ISC-aware singleton wraps the common cache
 * service, and callers always get the ISC front, which passes non-trigger work to the common
 * service.
 */
package kd.hdtc.hrdm.business.service.process;

import kd.bos.dataentity.TypesContainer;

public class ProcessingServiceFactory {
    private static final IProcessingService COMMON_PROCESSING_SERVICE
        = (IProcessingService) TypesContainer.createInstance(CommonProcessingCacheServiceImpl.class.getName());

    private static final WrapperProcessingService ISCB_PROCESSING_SERVICE = (WrapperProcessingService) TypesContainer
        .getOrRegisterSingletonInstance(IscbProcessingServiceImpl.class.getName());

    static {
        ISCB_PROCESSING_SERVICE.wrap(COMMON_PROCESSING_SERVICE);
    }

    public static IProcessingService getProcessingService() {
        return ISCB_PROCESSING_SERVICE;
    }
}
