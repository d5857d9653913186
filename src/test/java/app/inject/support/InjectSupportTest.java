/*
 * Tests MapBuilder and ScopedLazyProvider. The builder must keep insertion order, let a later put
 * win and hand out a read-only live view. The provider must call its delegate once, cache even a
 * null result, and report re-entry as a cycle.
 */
package app.inject.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

public class InjectSupportTest {

    @Test
    public void mapBuilderKeepsOrderAndLastValueAsReadOnlyView() {
        MapBuilder<String, Integer> builder = MapBuilder.withExpectedSize(2);
        // With nothing put, build returns the shared empty map, not a new one.
        assertSame(Collections.emptyMap(), builder.build());

        Map<String, Integer> map = builder.put("b", 1).put("a", 2).put("b", 3).build();
        // Putting b again keeps its first position but takes the value 3.
        assertEquals("{b=3, a=2}", map.toString());
        assertThrows(UnsupportedOperationException.class, () -> map.put("c", 4));
        // The built map shows puts made afterwards: it is a view over the builder, not a copy.
        builder.put("c", 5);
        assertEquals(Integer.valueOf(5), map.get("c"));
    }

    @Test
    public void scopedProviderCallsItsDelegateOnceAndDetectsCycles() {
        AtomicInteger calls = new AtomicInteger();
        Provider<Object> scoped = ScopedLazyProvider.of(() -> {
            calls.incrementAndGet();
            return null;
        });
        // A null result is cached as well; the count of 1 shows the second get did not call the
        // delegate.
        assertEquals(null, scoped.get());
        assertEquals(null, scoped.get());
        assertEquals(1, calls.get());
        // Wrapping a provider that is already scoped returns it unchanged.
        assertSame(scoped, ScopedLazyProvider.of(scoped));
        assertThrows(NullPointerException.class, () -> ScopedLazyProvider.of(null));

        Provider<Object>[] self = new Provider[1];
        AtomicInteger depth = new AtomicInteger();
        // On its first call the delegate calls its own provider, so get re-enters while the value
        // is still being made.
        self[0] = ScopedLazyProvider.of(() -> {
            if (depth.getAndIncrement() == 0) {
                self[0].get();
            }
            return new Object();
        });
        IllegalStateException cycle = assertThrows(IllegalStateException.class, () -> self[0].get());
        assertTrue(cycle.getMessage().contains("circular dependency"));
    }
}
