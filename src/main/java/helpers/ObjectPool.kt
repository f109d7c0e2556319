/*
 * Keeps up to maxSize reusable instances in a fixed array used as a stack. release pushes an
 * instance and returns false when the array is full. acquire pops the most recently released
 * instance, or returns null when the pool is empty.
 */
package helpers

import androidx.core.util.Pools.Pool

open class ObjectPool<T : Any>(maxSize: Int) : Pool<T> {
    private val items: Array<Any?>

    private var size = 0

    init {
        if (maxSize <= 0) throw IllegalArgumentException("The max pool size must be > 0")
        items = arrayOfNulls(maxSize)
    }

    override fun release(instance: T): Boolean {
        // Releasing the same reference twice throws, because it would otherwise fill two slots and
        // be handed out twice.
        if (isInPool(instance)) throw IllegalStateException("Already in the pool!")
        if (size < items.size) {
            items[size] = instance
            ++size
            return true
        }
        return false // Pool is full.
    }

    override fun acquire(): T? {
        if (size > 0) {
            --size
            val instance = items[size]
            // Clearing the popped slot means the pool no longer keeps a reference to an instance
            // it has handed out.
            items[size] = null
            return instance as T
        }
        return null // Pool is empty.
    }

    private fun isInPool(instance: Any?): Boolean {
        var i = 0
        while (i < size) {
            if (items[i] === instance) {
                return true
            }
            i++
        }
        return false
    }
}
