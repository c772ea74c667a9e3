/*
 * Keeps counters, set gauges, callback gauges and latency histograms in concurrent maps keyed by
 * metric name plus label map, and renders them as Prometheus text on demand. The write methods
 * create a series on first use and then update it in place. Scrape walks the four maps in a fixed
 * order, writing one TYPE line per name followed by the sample lines for each series. Each
 * histogram guards its own state with a lock, and scrape reads it under that lock, so bucket, sum
 * and count agree within one histogram.
 */
package net.seldario.lattice.core.metrics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.DoubleAdder

import net.seldario.lattice.api.metrics.Metrics

/**
 * A lightweight, thread-safe metrics registry that renders the Prometheus text
 * exposition format.
 */
class MetricsRegistry : Metrics {

    /**
     * Being a data class, two calls with the same name and equal label maps resolve to the same
     * map entry.
     */
    private data class Series(val name: String, val labels: Map<String, String>)

    private val counters = ConcurrentHashMap<Series, AtomicLong>()
    private val gauges = ConcurrentHashMap<Series, DoubleAdder>()
    private val suppliers = ConcurrentHashMap<Series, () -> Double>()
    private val histograms = ConcurrentHashMap<Series, Histogram>()

    override fun count(name: String, amount: Long, labels: Map<String, String>) {
        /**
         * computeIfAbsent creates the counter once per series, and addAndGet keeps concurrent
         * increments from being lost.
         */
        counters.computeIfAbsent(Series(name, labels)) { AtomicLong() }.addAndGet(amount)
    }

    override fun gauge(name: String, value: Double, labels: Map<String, String>) {
        val adder = gauges.computeIfAbsent(Series(name, labels)) { DoubleAdder() }
        // The lock makes reset plus add one step against other setters and against scrape, which
        // reads under the same lock; without it a reader could see zero between the two calls.
        synchronized(adder) {
            // A gauge is a point-in-time value, so reset before adding.
            adder.reset()
            adder.add(value)
        }
    }

    override fun gauge(name: String, labels: Map<String, String>, read: () -> Double): AutoCloseable {
        val series = Series(name, labels)
        // A later registration for the same series replaces the earlier callback.
        suppliers[series] = read
        // Closing removes by key, so it also drops a callback registered later for the same
        // series.
        return AutoCloseable { suppliers.remove(series) }
    }

    override fun observe(name: String, millis: Double, labels: Map<String, String>) {
        histograms.computeIfAbsent(Series(name, labels)) { Histogram() }.record(millis)
    }

    /** Renders all metrics in Prometheus text exposition format. */
    fun scrape(): String {
        val out = StringBuilder()
        // Tracks names already declared so a name shared by several label sets gets one TYPE line;
        // a name used as two kinds is declared only with the kind met first.
        val typed = LinkedHashSet<String>()
        fun declare(name: String, kind: String) {
            if (typed.add(name)) out.append("# TYPE ").append(name).append(' ').append(kind).append('\n')
        }

        for ((series, value) in counters) {
            declare(series.name, "counter")
            out.append(render(series, value.get().toDouble()))
        }
        for ((series, value) in gauges) {
            declare(series.name, "gauge")
            out.append(render(series, synchronized(value) { value.sum() }))
        }
        for ((series, read) in suppliers) {
            // A callback that throws is skipped for this scrape, and its name then gets no TYPE
            // line from it.
            val v = runCatching(read).getOrNull() ?: continue
            declare(series.name, "gauge")
            out.append(render(series, v))
        }
        for ((series, histogram) in histograms) {
            declare(series.name, "histogram")
            histogram.render(out, series.name, series.labels)
        }
        return out.toString()
    }

    private fun render(series: Series, value: Double): String =
        "${series.name}${renderLabels(series.labels)} $value\n"

    private fun renderLabels(labels: Map<String, String>): String {
        // With no labels the line is the bare name, e.g. count("requests", 3, emptyMap()) renders
        // "requests 3.0".
        if (labels.isEmpty()) return ""
        return labels.entries.joinToString(",", prefix = "{", postfix = "}") { (k, v) ->
            "$k=\"${escape(v)}\""
        }
    }

    /**
     * Backslashes are escaped first so the ones added for quotes and newlines are not doubled
     * again.
     */
    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")

    /** A simple cumulative histogram over fixed latency buckets (ms). */
    private inner class Histogram {
        // One slot per bucket plus an overflow slot for values above 5000 ms.
        private val counts = LongArray(BUCKETS.size + 1)
        private var sum = 0.0
        private var total = 0L

        fun record(value: Double) = synchronized(this) {
            sum += value
            total++
            val idx = BUCKETS.indexOfFirst { value <= it }.let { if (it < 0) BUCKETS.size else it }
            // Example: 30.0 is above 25 and at most 50, so it lands in slot 4; 7000.0 matches no
            // bound and goes to overflow slot 10.
            counts[idx]++
        }

        fun render(out: StringBuilder, name: String, labels: Map<String, String>) = synchronized(this) {
            // Slots hold per-bucket counts, so a running total makes each le line include all
            // lower buckets: one value each at 3 and 30 ms gives le="5.0" 1 and le="50.0" 2.
            var cumulative = 0L
            for (i in BUCKETS.indices) {
                cumulative += counts[i]
                out.append("${name}_bucket")
                    .append(renderLabels(labels + ("le" to BUCKETS[i].toString())))
                    .append(' ').append(cumulative).append('\n')
            }
            // Adding the overflow slot makes the +Inf bucket equal total.
            cumulative += counts[BUCKETS.size]
            out.append("${name}_bucket")
                .append(renderLabels(labels + ("le" to "+Inf")))
                .append(' ').append(cumulative).append('\n')
            out.append("${name}_sum").append(renderLabels(labels)).append(' ').append(sum).append('\n')
            out.append("${name}_count").append(renderLabels(labels)).append(' ').append(total).append('\n')
        }
    }

    /**
     * BUCKETS must stay ascending, since record picks the first bound not below the value.
     */
    private companion object {
        /** Latency buckets in milliseconds. */
        val BUCKETS = doubleArrayOf(1.0, 5.0, 10.0, 25.0, 50.0, 100.0, 250.0, 500.0, 1000.0, 5000.0)
    }
}
