/*
 * Byte Buddy delegation target for Service class methods that logs, for every intercepted call
 * with no filter, its parameters and arguments, its result when that is not null, and its run
 * time. It then returns the original method's result, which it obtains through the SuperCall
 * callable.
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

public class ServiceInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ServiceInterceptor.class);

    @RuntimeType
    public static Object interceptor(@Origin Class<?> clazz, @AllArguments Object[] allArguments, @Origin Method method, @SuperCall Callable<?> callable) throws Exception {
        StringBuilder sb = new StringBuilder();
        Parameter[] parameters = method.getParameters();
        // Pairs each declared parameter with the argument at the same index, e.g. " [int arg0: 5]
        // ".
        for (int i = 0; i < parameters.length; i++) {
            sb.append(" [")
                    .append(parameters[i])
                    .append(": ")
                    .append(allArguments[i])
                    .append("] ");
        }
        log.info("{}.{} param : {}", clazz.getSimpleName(), method.getName(), sb.toString());

        // The timer starts after parameter logging, so the measured time covers only the original
        // body.
        long start = System.currentTimeMillis();
        try {
            Object call = callable.call();
            // A null result, including that of a void method, writes no result line.
            Optional.ofNullable(call).ifPresent(e -> {
                log.info("{}.{} result : {}", clazz.getSimpleName(), method.getName(), e.toString());
            });
            return call;
        } finally {
            // Logged in finally, so failed calls still report their time before the exception
            // propagates.
            log.info("{}.{} runTime : {} ms", clazz.getSimpleName(), method.getName(), (System.currentTimeMillis() - start));
        }

    }
}
