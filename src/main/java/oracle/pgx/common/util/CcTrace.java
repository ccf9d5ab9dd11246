package oracle.pgx.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.Function;

import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.Core;
import oracle.pgx.config.ClientConfig;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client call tracing: when the client configuration switches it on, each call on the Control or
 * Core is logged with its arguments; otherwise the object is handed on as it is.
 */
public class CcTrace {
  private static final Logger LOG = LoggerFactory.getLogger(CcTrace.class);

  public static Function<Control, Control> enableControlTracingIfConfigured(ClientConfig config) {
    return tracingIfConfigured(config, Control.class);
  }

  public static Function<Core, Core> enableCoreTracingIfConfigured(ClientConfig config) {
    return tracingIfConfigured(config, Core.class);
  }

  private static <T> Function<T, T> tracingIfConfigured(ClientConfig config, Class<T> type) {
    if (!config.isEnableClientTracing()) {
      return Function.identity();
    }
    // The wrapper implements every interface of the object, so a caller can still cast it.
    return target -> type.cast(Proxy.newProxyInstance(type.getClassLoader(),
        ClassUtils.getAllInterfaces(target.getClass()).toArray(new Class<?>[0]),
        (proxy, method, args) -> {
          LOG.info("{}.{}({})", type.getSimpleName(), method.getName(),
              args == null ? "" : Arrays.toString(args));
          try {
            return method.invoke(target, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }));
  }
}
