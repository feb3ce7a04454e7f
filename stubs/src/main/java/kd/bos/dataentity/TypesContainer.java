// Stand-in for the platform API.
package kd.bos.dataentity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;

public class TypesContainer {

    private static final Object LOCK = new Object();
    private static final Map<String, Object> SINGLETONS = new HashMap<>();
    private static final Set<String> CREATING = new HashSet<>();

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            Class<?> type = Class.forName(className, true, classLoader());
            return (T) type.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException("cannot create " + className, cause);
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot create " + className, e);
        }
    }

    // One lock and a plain map: the monitor is re-entrant, so a singleton's constructor may
    // resolve other singletons on the same thread.
    public static Object getOrRegisterSingletonInstance(String className) {
        synchronized (LOCK) {
            Object instance = SINGLETONS.get(className);
            if (instance != null) {
                return instance;
            }
            if (!CREATING.add(className)) {
                throw new KDException("circular singleton creation: " + className);
            }
            try {
                instance = createInstance(className);
                SINGLETONS.put(className, instance);
                return instance;
            } finally {
                CREATING.remove(className);
            }
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : TypesContainer.class.getClassLoader();
    }
}
