package net.seldario.lattice.core.data

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Per-key mutual exclusion for a collection — a [Semaphore] with one permit per key.
 *
 * Unlike a [java.util.concurrent.locks.ReentrantLock], a [Semaphore] may be **released
 * from a different thread than the one that acquired it**.
 *
 * Not re-entrant: each key has a single holder ([isHeld] = `permits == 0`).
 */
class KeyLocks {

    /**
     * A key's semaphore is created on first acquire and never removed, so the map grows with every
     * distinct key.
     */
    private val permits = ConcurrentHashMap<String, Semaphore>()

    /** Wait up to [timeoutMillis] to take [key]'s permit; true if acquired, false on timeout. */
    fun acquire(key: String, timeoutMillis: Long): Boolean =
        permits.computeIfAbsent(key) { Semaphore(1, true) }
            .tryAcquire(timeoutMillis.coerceAtLeast(0L), TimeUnit.MILLISECONDS)

    /**
     * Return [key]'s permit, or silently no-op if no permit is currently out, so a
     * double release never inflates it above one.
     */
    fun release(key: String) {
        val sem = permits[key] ?: return
        // The check and release share one lock, so two racing releases cannot both add a permit.
        synchronized(sem) { if (sem.availablePermits() == 0) sem.release() }
    }

    /** True while some thread holds [key]'s permit. */
    fun isHeld(key: String): Boolean = permits[key]?.availablePermits() == 0
}
