/*
 * Checks ObjectPool's contract: acquire on an empty pool gives null, release fills up to the
 * capacity and then refuses, acquire hands back the most recently released object, releasing an
 * object the pool already holds throws, and a capacity of zero is rejected.
 */
package helpers;

import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectPoolTest {
    @Test
    public void handsBackTheLastReleasedAndKeepsItsLimits() {
        ObjectPool<String> pool = new ObjectPool<>(2);
        assertNull(pool.acquire());
        // new String makes distinct objects, so assertSame tests identity and not equal text.
        String a = new String("a"), b = new String("b");
        assertTrue(pool.release(a));
        assertTrue(pool.release(b));
        assertFalse(pool.release(new String("c")));
        assertSame(b, pool.acquire());
        // a is still held by the pool here (only b was taken out), so releasing it again throws
        // rather than storing it twice.
        assertThrows(IllegalStateException.class, () -> pool.release(a));
        assertSame(a, pool.acquire());
        assertNull(pool.acquire());
        assertThrows(IllegalArgumentException.class, () -> new ObjectPool<String>(0));
    }
}
