/*
 * Keeps one lazily created instance per service class in a concurrent map so that any code can
 * share a service. Each instance is built once through the class's no-argument constructor by
 * reflection.
 */
package kd.tdc.oatr.bussiness;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务工厂：每个服务类一个实例，无需表单上下文即可获取
 */
public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service != null) {
            return (T) service;
        }
        // 服务的构造中可能再取其他服务，故在映射之外创建，再保留先放入的实例
        try {
            service = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + type.getName(), e);
        }
        // If two threads race, both construct an instance, but the first one stored is returned to
        // both.
        Object previous = SERVICES.putIfAbsent(type, service);
        return (T) (previous == null ? service : previous);
    }
}
