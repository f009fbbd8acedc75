/*
 * Tests InterfaceProxy. Each interface call reaches the executor lambda with its Method and
 * arguments, and the lambda's result is either converted to the declared return type or rejected
 * with a PRException. Object methods such as toString, hashCode and equals are answered by the
 * proxy itself. Proxying a class yields an object that implements that class's interfaces.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class InterfaceProxyTest {
    interface Calc {
        String join(String a, int b);

        int number();

        Integer boxed();

        void run();
    }

    static final class CalcTask implements Calc, Runnable {
        public String join(String a, int b) {
            return a + b;
        }

        public int number() {
            return 0;
        }

        public Integer boxed() {
            return 0;
        }

        public void run() {
        }
    }

    @Test
    void callsReachExecutor() {
        Calc calc = InterfaceProxy.getProxy(Calc.class, p -> p.method.getName() + Arrays.toString(p.args));
        assertEquals("join[a, 1]", calc.join("a", 1));
    }

    @Test
    void resultsAreConvertedOrFail() {
        // A one-element array lets the lambda pick up each new answer set below.
        Object[] answer = {"42"};
        AtomicInteger calls = new AtomicInteger();
        Calc calc = InterfaceProxy.getProxy(Calc.class, p -> {
            calls.incrementAndGet();
            return answer[0];
        });
        // The string 42 is expected to come back as int 42, and 5L as Integer 5.
        assertEquals(42, calc.number());
        answer[0] = 5L;
        assertEquals(Integer.valueOf(5), calc.boxed());
        calc.run();
        // Three calls are counted, run included, so void methods still reach the executor.
        assertEquals(3, calls.get());
        answer[0] = "x";
        PRException e = assertThrows(PRException.class, calc::number);
        assertEquals("类:" + Calc.class.getTypeName() + ",方法:number返回值与代理类不匹配", e.getMessage());
        answer[0] = null;
        // Null cannot become a primitive int, yet the boxed Integer method may return null.
        assertThrows(PRException.class, calc::number);
        assertNull(calc.boxed());
    }

    @Test
    void objectMethodsAreAnsweredByProxy() {
        Calc calc = InterfaceProxy.getProxy(Calc.class, p -> {
            // The executor throws, so any Object method that reached it would fail the test.
            throw new AssertionError(p.method);
        });
        assertEquals("Proxy:" + Calc.class.toGenericString(), calc.toString());
        assertEquals(System.identityHashCode(calc), calc.hashCode());
        assertTrue(calc.equals(calc));
        assertFalse(calc.equals(InterfaceProxy.getProxy(Calc.class, p -> null)));
    }

    @Test
    void classAndJdkInterfacesAreProxied() {
        // Proxying CalcTask gives an object that implements both its interfaces, and its calls go
        // to the executor rather than to CalcTask.
        Object task = InterfaceProxy.getProxy(CalcTask.class, p -> "x");
        assertTrue(task instanceof Calc);
        assertTrue(task instanceof Runnable);
        assertEquals("x", ((Calc) task).join("a", 1));
        AtomicInteger runs = new AtomicInteger();
        InterfaceProxy.getProxy(Runnable.class, p -> runs.incrementAndGet()).run();
        assertEquals(1, runs.get());
    }
}
