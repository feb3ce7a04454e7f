// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.business.common;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDBizException;
import kd.hdtc.hrdbs.common.util.ServiceFactoryUtils;

/** The sibling module's services, by the simple name of their interface. */
public class ServiceFactory {

    private static volatile Map<String, String> services;

    public static Object getService(Class<?> type) {
        if (services == null) {
            services = ServiceFactoryUtils.getServiceInfo(Collections.singletonMap("kd.hdtc.hrdbs.business.entity", ""));
        }
        String className = services.get(type.getSimpleName());
        if (className == null) {
            throw new KDBizException("No implementation of " + type.getSimpleName());
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
