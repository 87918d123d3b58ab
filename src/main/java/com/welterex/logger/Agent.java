/*
 * Java agent entry point that, before the application starts, installs two Byte Buddy transformers
 * on the JVM's Instrumentation. Classes annotated with Spring's RestController get their methods
 * delegated to RequestMappingInterceptor, and classes annotated with Service get theirs delegated
 * to ServiceInterceptor. A single static StopWatch times three phases in order (building the
 * transformers, installing the controller rule, installing the service rule), and its summary is
 * logged at the end.
 */
package com.welterex.logger;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.annotation.RestController;

public class Agent {

    private static final Logger log = LoggerFactory.getLogger(Agent.class);
    /**
     * Shared by all three timing phases; each start must be closed by a stop before the next
     * start, because Spring's StopWatch refuses to start a task while one is running.
     */
    private static final StopWatch sw = new StopWatch("Agent Log statistics");

    /**
     * Runs before main when the JVM is launched with this agent; args is never read.
     */
    public static void premain(String args, Instrumentation inst) {
        sw.start("premain create");
        log.info("Agent Premain Loading Start...");

        // @RequestMapping 분석
        AgentBuilder.Transformer requestMappingTransformer = new AgentBuilder.Transformer() {
            @Override
            public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription typeDescription, ClassLoader classLoader, JavaModule javaModule) {
                // Every method the builder matches is replaced by a call to the interceptor's
                // static method, which runs the original body itself through its SuperCall
                // callable.
                return builder.method(ElementMatchers.any()) // 모든 메서드에
                        .intercept(MethodDelegation.to(RequestMappingInterceptor.class)); // 인터셉터 적용
            }
        };

        // @Service 클래스용 Transformer
        AgentBuilder.Transformer serviceTransformer = new AgentBuilder.Transformer() {
            @Override
            public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription typeDescription, ClassLoader classLoader, JavaModule javaModule) {
                return builder.method(ElementMatchers.any()) // 모든 메서드에
                        .intercept(MethodDelegation.to(ServiceInterceptor.class)); // 인터셉터 적용
            }
        };

        // Closes the first task, so it covers only building the two transformer objects.
        sw.stop();
        sw.start("RestController Create Monitor");

        // ByteBuddy를 이용한 Premain 실행
        new AgentBuilder.Default()
                .type(ElementMatchers.isAnnotatedWith(RestController.class)) // RestController 대상
                .transform(requestMappingTransformer)
                .with(AgentBuilder.Listener.NoOp.INSTANCE)
                .installOn(inst);

        // The elapsed time here includes installOn registering the transformer; classes loaded
        // later are transformed then, outside this measurement.
        sw.stop();
        sw.start("Service Create Monitor");

        // A second, independent builder, so the service rule is registered as its own transformer
        // with its own delegation target.
        new AgentBuilder.Default()
                .type(ElementMatchers.isAnnotatedWith(Service.class)) // Service 대상
                .transform(serviceTransformer)
                .with(AgentBuilder.Listener.NoOp.INSTANCE)
                .installOn(inst);

        sw.stop();
        log.info("Agent Premain Loading End...");
        // prettyPrint lists the three named tasks with their times and shares of the total.
        log.info(sw.prettyPrint());
    }
}
