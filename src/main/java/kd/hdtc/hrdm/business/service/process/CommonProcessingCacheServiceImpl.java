/*
 * Concrete progress service with all behaviour inherited from the cache-based base class.
 */
package kd.hdtc.hrdm.business.service.process;

public class CommonProcessingCacheServiceImpl extends AbstractProcessingCacheService {

}
