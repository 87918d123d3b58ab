/*
 * Tests a Java agent by installing it into the running JVM once, then calling annotated fixture
 * classes and comparing the log lines it emits against expected patterns. A Logback list appender
 * on the root logger records every message. premain's own lines are saved before the per-test
 * clear, so each test sees only what its own calls logged. The controller test checks param,
 * result and runTime lines for @RequestMapping and @GetMapping methods, and the service test
 * checks them for each Billing method. An unannotated class must log nothing.
 */
package com.welterex.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

class AgentTest {

    /**
     * Shared by all tests and never detached; events pile up until clear() empties the list.
     */
    private static final ListAppender<ILoggingEvent> appender = new ListAppender<>();
    private static List<String> premainLines;

    // Fixtures below must first load after premain, so no method of this class takes one as a
    // parameter: JUnit reads all method signatures, lambdas too, before premain runs.
    @BeforeAll
    static void attach() {
        appender.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(appender);
        Agent.premain(null, ByteBuddyAgent.install());
        // Copied now because clear() runs before each test and would discard premain's three
        // lines.
        premainLines = lines();
    }

    @BeforeEach
    void clear() {
        appender.list.clear();
    }

    private static List<String> lines() {
        // Formatted messages keep logging order, so assertLinesMatch can compare them position by
        // position.
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
    }

    @Test
    void premainLogsStartEndAndSummaryAndLeavesOtherClasses() {
        assertEquals("Agent Premain Loading Start...", premainLines.get(0));
        assertEquals("Agent Premain Loading End...", premainLines.get(1));
        String summary = premainLines.get(2);
        assertTrue(summary.contains("premain create") && summary.contains("RestController Create Monitor")
                && summary.contains("Service Create Monitor"), summary);

        // Plain carries no annotation, so echo must run uninstrumented and add no log line.
        assertEquals("x", new Plain().echo("x"));
        assertEquals(List.of(), lines());
    }

    @Test
    void controllerLogsParamsAndTimesRequestMappingOnly() {
        Orders orders = new Orders();
        assertEquals("order-7", orders.order("7", 2));
        assertEquals(null, orders.none());
        assertEquals("got-1", orders.get("1"));
        assertEquals("orders", orders.describe());
        // The instance is built inside the lambda so the synthetic lambda method takes no Orders
        // parameter.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> new Orders().order("bad", null));
        assertEquals("bad", thrown.getMessage());

        // Entries containing \d+ are matched as regexes. A thrown call logs param and runTime but
        // no result, a null return logs no result, and describe, which has no mapping, logs only
        // its param line.
        assertLinesMatch(List.of(
                "Orders.order param :  [java.lang.String arg0: 7]  [java.lang.Integer arg1: 2] ",
                "Orders.order result : order-7",
                "Orders.order runTime : \\d+ ms",
                "Orders.none param : ",
                "Orders.none runTime : \\d+ ms",
                "Orders.get param :  [java.lang.String arg0: 1] ",
                "Orders.get result : got-1",
                "Orders.get runTime : \\d+ ms",
                "Orders.describe param : ",
                "Orders.order param :  [java.lang.String arg0: bad]  [java.lang.Integer arg1: null] ",
                "Orders.order runTime : \\d+ ms"), lines());
    }

    @Test
    void serviceLogsParamsResultAndTime() {
        Billing billing = new Billing();
        assertEquals(5, billing.total(2, 3));
        billing.reset();
        assertThrows(NumberFormatException.class, () -> new Billing().parse("x"));

        // Primitive parameters print as int; the void reset and the throwing parse each log no
        // result line.
        assertLinesMatch(List.of(
                "Billing.total param :  [int arg0: 2]  [int arg1: 3] ",
                "Billing.total result : 5",
                "Billing.total runTime : \\d+ ms",
                "Billing.reset param : ",
                "Billing.reset runTime : \\d+ ms",
                "Billing.parse param :  [java.lang.String arg0: x] ",
                "Billing.parse runTime : \\d+ ms"), lines());
    }
}

@RestController
class Orders {

    @RequestMapping("/order")
    public String order(String id, Integer qty) {
        if ("bad".equals(id)) {
            throw new IllegalStateException(id);
        }
        return "order-" + id;
    }

    @RequestMapping("/none")
    public String none() {
        return null;
    }

    @GetMapping("/get")
    public String get(String id) {
        return "got-" + id;
    }

    public String describe() {
        return "orders";
    }
}

@Service
class Billing {

    public int total(int a, int b) {
        return a + b;
    }

    public void reset() {
    }

    public int parse(String s) {
        return Integer.parseInt(s);
    }
}

/**
 * Has no annotation, so the agent should leave it unchanged.
 */
class Plain {

    public String echo(String s) {
        return s;
    }
}
