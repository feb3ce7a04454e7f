// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.common.util;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import com.google.common.reflect.ClassPath;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactoryUtils {

    private static final Log LOG = LogFactory.getLog(ServiceFactoryUtils.class);

    // Scans each listed package and its sub-packages; every concrete class maps the simple name
    // of each interface it directly implements to its own class name.
    public static Map<String, String> getServiceInfo(Map<String, String> packages) {
        Map<String, String> services = new HashMap<>();
        if (packages == null || packages.isEmpty()) {
            return services;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ServiceFactoryUtils.class.getClassLoader();
        }
        ClassPath classPath;
        try {
            classPath = ClassPath.from(loader);
        } catch (IOException e) {
            throw new KDException("cannot scan the class path", e);
        }
        TreeSet<String> classNames = new TreeSet<>();
        for (String packageName : packages.keySet()) {
            classPath.getTopLevelClassesRecursive(packageName).forEach(info -> classNames.add(info.getName()));
        }
        for (String className : classNames) {
            Class<?> type;
            try {
                type = Class.forName(className, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                LOG.warn("skip class {}: {}", className, e.toString());
                continue;
            }
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                continue;
            }
            for (Class<?> service : type.getInterfaces()) {
                String previous = services.putIfAbsent(service.getSimpleName(), className);
                if (previous != null && !previous.equals(className)) {
                    LOG.warn("service {} has two implementations, {} is kept, {} ignored", service.getSimpleName(), previous, className);
                }
            }
        }
        return services;
    }
}
