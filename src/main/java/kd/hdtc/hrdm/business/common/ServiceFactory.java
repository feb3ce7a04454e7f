/*
 * Resolves service implementations from the simple name of their interface. On first use it fills
 * a shared name-to-class map by scanning a fixed list of packages. getService returns a singleton
 * registered in TypesContainer, while createInstance builds a new object each time. An unknown
 * name always throws a RuntimeException.
 */
package kd.hdtc.hrdm.business.common;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.ServiceFactoryUtils;

public class ServiceFactory {

    private static final Log LOG = LogFactory.getLog(ServiceFactory.class);
    /**
     * Maps a simple class name to the implementation class name. It is written once, inside the
     * lock, and only read after that.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();
    /**
     * Volatile, so a thread that sees true also sees the map filled before the flag was set.
     */
    private static volatile boolean inited = false;

    /**
     * The keys name the packages handed to the scan. A service in a package missing from this list
     * cannot be resolved, and every value is empty.
     */
    private static final Map<String, String> SCAN_PACKAGE_MAP = ImmutableMap.<String, String>builder()
            .put("kd.hdtc.hrdm.business.domain.asynctask", "")
            .put("kd.hdtc.hrdm.business.domain.asynctask.entity", "")
            .put("kd.hdtc.hrdm.business.domain.bizsubarea", "")
            .put("kd.hdtc.hrdm.business.domain.bizsubarea.entity", "")
            .put("kd.hdtc.hrdm.business.domain.common", "")
            .put("kd.hdtc.hrdm.business.domain.common.entity", "")
            .put("kd.hdtc.hrdm.business.domain.config", "")
            .put("kd.hdtc.hrdm.business.domain.config.entity", "")
            .put("kd.hdtc.hrdm.business.domain.implitem", "")
            .put("kd.hdtc.hrdm.business.domain.implitem.entity", "")
            .put("kd.hdtc.hrdm.business.domain.importtemp", "")
            .put("kd.hdtc.hrdm.business.domain.importtemp.entity", "")
            .put("kd.hdtc.hrdm.business.domain.inittask", "")
            .put("kd.hdtc.hrdm.business.domain.inittask.entity", "")
            .put("kd.hdtc.hrdm.business.domain.midtable", "")
            .put("kd.hdtc.hrdm.business.domain.midtable.entity", "")
            .put("kd.hdtc.hrdm.business.domain.shr.mulversion", "")
            .put("kd.hdtc.hrdm.business.domain.shr.mulversion.entity", "")
            .put("kd.hdtc.hrdm.business.domain.datacomparison", "")
            .put("kd.hdtc.hrdm.business.domain.datacomparison.entity", "")
            .put("kd.hdtc.hrdm.business.application.external.service", "")
            .put("kd.hdtc.hrdm.business.application.external.entity", "")
            .put("kd.hdtc.hrdm.business.application.service.inittask", "")
            .build();

    /**
     * Double-checked locking runs the scan at most once, even when many threads make their first
     * call at the same time.
     */
    private static void initServiceMap() {
        if (!inited) {
            synchronized (ServiceFactory.class) {
                if (!inited) {
                    SERVICE_MAP.putAll(ServiceFactoryUtils.getServiceInfo(SCAN_PACKAGE_MAP));
                    inited = true;
                    LOG.info("ServiceFactory inited, {} service inited", SERVICE_MAP.size());
                }
            }
        }
    }

    /**
     * Only the simple name is used, so two types sharing a simple name cannot be told apart here.
     * The cast to T is unchecked.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * Unlike getService, this returns a new instance on every call instead of the shared
     * singleton.
     */
    public static <T> T createInstance(Class<T> clazz) {
        return TypesContainer.createInstance(getServiceName(clazz.getSimpleName()));
    }

    public static Object getService(String serviceName) {
        //serviceName is simpleName of service class;
        return TypesContainer.getOrRegisterSingletonInstance(getServiceName(serviceName));
    }

    /**
     * Triggers the one-time scan and then resolves the name, failing with a localized message that
     * contains the requested simple name.
     */
    private static String getServiceName(String serviceName) {
        initServiceMap();
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String
                    .format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_0", "hdtc-hrdm-business", new Object[0]),
                            serviceName));
        }
        return className;
    }

}
