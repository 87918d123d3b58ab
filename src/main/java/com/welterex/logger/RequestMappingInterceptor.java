/*
 * Byte Buddy delegation target for RestController methods that logs each call's parameters and
 * arguments. Only methods carrying a merged RequestMapping, whether declared directly or through a
 * composed annotation such as GetMapping, also get their non-null result and run time logged; all
 * others just run the original body. Byte Buddy fills the parameters: Origin supplies the
 * declaring class and the method, AllArguments the call's arguments, and SuperCall a Callable that
 * runs the original body.
 */
package com.welterex.logger;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Optional;
import java.util.concurrent.Callable;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;

public class RequestMappingInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RequestMappingInterceptor.class);

    /**
     * RuntimeType lets the Object result be cast back to the intercepted method's real return
     * type.
     */
    @RuntimeType
    public static Object interceptor(@Origin Class<?> clazz, @AllArguments Object[] allArguments, @Origin Method method, @SuperCall Callable<?> callable) throws Exception {
        // RequestMapping 어노테이션 조회
        RequestMapping traceTime = AnnotatedElementUtils.getMergedAnnotation(method, RequestMapping.class);

        // StringBuilder로 문자열 처리
        StringBuilder sb = new StringBuilder();
        // Parameter.toString gives type and name, so foo(String id) called with "7" logs "
        // [java.lang.String arg0: 7] " unless compiled with -parameters.
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            sb.append(" [")
                    .append(parameters[i])
                    .append(": ")
                    .append(allArguments[i])
                    .append("] ");
        }
        log.info("{}.{} param : {}", clazz.getSimpleName(), method.getName(), sb.toString());

        // Early return
        if (traceTime == null) {
            // Methods without @RequestMapping on them, directly or through @GetMapping-style
            // annotations, return here without result or time logging.
            return callable.call();
        }

        // Timing starts after parameter logging, so only the original body is measured.
        long start = System.currentTimeMillis();
        try {
            Object call = callable.call();
            // A null result writes no result line; a non-null one is logged through its toString.
            Optional.ofNullable(call).ifPresent(e -> {
                log.info("{}.{} result : {}", clazz.getSimpleName(), method.getName(), e.toString());
            });
            return call;
        } finally {
            // Being in finally, run time is logged even when the original method throws, and the
            // exception still propagates.
            log.info("{}.{} runTime : {} ms", clazz.getSimpleName(), method.getName(), (System.currentTimeMillis() - start));
        }
    }
}
