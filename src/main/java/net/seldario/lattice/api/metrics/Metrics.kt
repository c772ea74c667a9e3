package net.seldario.lattice.api.metrics

/**
 * Per-node metrics registry — counters, gauges, histograms.
 *
 * Names are free-form; be consistent.
 */
interface Metrics {
    /** Monotonic additive counter; bump by [amount]. */
    fun count(name: String, amount: Long = 1, labels: Map<String, String> = emptyMap())

    /** Point gauge set at the time of emission (e.g. current connections). */
    fun gauge(name: String, value: Double, labels: Map<String, String> = emptyMap())

    /**
     * Sampled gauge whose value is obtained through [read]. Returns a handle; close it to
     * remove the gauge.
     */
    fun gauge(name: String, labels: Map<String, String> = emptyMap(), read: () -> Double): AutoCloseable

    /** Observe a sample (e.g. delivery latency in ms) for a distribution. */
    fun observe(name: String, millis: Double, labels: Map<String, String> = emptyMap())

    /** Time [block], recording elapsed millis as an observation. */
    fun <T> timed(name: String, labels: Map<String, String> = emptyMap(), block: () -> T): T {
        // nanoTime is used because it measures elapsed time and is unaffected by changes to the
        // wall clock.
        val started = System.nanoTime()
        // The observation is recorded in finally, so a block that throws still records its
        // duration, and the exception still propagates.
        try {
            return block()
        } finally {
            // Nanoseconds are divided by 1,000,000.0 to give fractional milliseconds; for example,
            // 1,500,000 ns becomes 1.5 ms.
            observe(name, (System.nanoTime() - started) / 1_000_000.0, labels)
        }
    }
}
