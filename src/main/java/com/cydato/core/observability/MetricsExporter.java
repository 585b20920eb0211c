package com.cydato.core.observability;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.function.DoubleSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prometheus-compatible metrics exporter for StreamFlow.
 *
 * <p><b>Architecture Role:</b> The foundation of StreamFlow's platform
 * observability. Every connector, agent, and runtime component registers
 * its metrics here. The exporter formats them into Prometheus text
 * exposition format v0.0.4, ready to be scraped by any Prometheus
 * instance or compatible collector.</p>
 *
 * <p><b>Supported types:</b>
 * <ul>
 *   <li>Counter — monotonically increasing value</li>
 *   <li>Gauge — point-in-time value (up/down)</li>
 *   <li>Histogram — distribution with configurable buckets</li>
 * </ul>
 * </p>
 *
 * <p><b>Thread Safety:</b> All metric updates use lock-free atomics.
 * Registration is concurrent-safe via {@link ConcurrentHashMap}.</p>
 */
public class MetricsExporter {

    private static final Logger log = LoggerFactory.getLogger(MetricsExporter.class);

    /** All registered counters — name to current value supplier */
    private final Map<String, CounterMetric> counters = new ConcurrentHashMap<>();

    /** All registered gauges — name to current value supplier */
    private final Map<String, GaugeMetric> gauges = new ConcurrentHashMap<>();

    /** All registered histograms */
    private final Map<String, HistogramMetric> histograms = new ConcurrentHashMap<>();

    // ── Counter Registration ──────────────────────────────────────────

    /**
     * Registers a counter metric.
     *
     * @param name Prometheus metric name (used as given)
     * @param help description of what this counter measures
     */
    public void registerCounter(String name, String help) {
        // putIfAbsent keeps the first registration. A later call with the same name changes
        // neither the value nor the help text.
        counters.putIfAbsent(name, new CounterMetric(help, new AtomicLong(0)));
    }

    /**
     * Increments a counter by the given amount.
     *
     * @param name  counter name
     * @param amount increment value (must be non-negative)
     */
    public void incrementCounter(String name, long amount) {
        CounterMetric counter = counters.get(name);
        // Only counters created by registerCounter hold an AtomicLong. Unknown names and
        // supplier-backed counters ignore the increment without error.
        if (counter != null && counter.source() instanceof AtomicLong al) {
            al.addAndGet(amount);
        }
    }

    /**
     * Registers a counter backed by an external supplier (e.g., an existing AtomicLong).
     *
     * @param name     counter name
     * @param help     description
     * @param supplier value supplier
     */
    public void registerCounterSupplier(String name, String help, java.util.function.LongSupplier supplier) {
        // put replaces any counter with this name, including one from registerCounter. That
        // counter's accumulated value is then no longer exported, and incrementCounter ignores the
        // name.
        counters.put(name, new CounterMetric(help, supplier));
    }

    // ── Gauge Registration ────────────────────────────────────────────

    /**
     * Registers a gauge with a value supplier.
     *
     * @param name     gauge name
     * @param help     description
     * @param supplier function providing current value
     */
    public void registerGauge(String name, String help, java.util.function.LongSupplier supplier) {
        // Replaces any gauge with the same name, whether it was long or double.
        gauges.put(name, new GaugeMetric(help, supplier));
    }

    /**
     * Registers a double-precision gauge with a value supplier.
     *
     * @param name     gauge name
     * @param help     description
     * @param supplier function providing current value
     */
    public void registerDoubleGauge(String name, String help, DoubleSupplier supplier) {
        gauges.put(name, new GaugeMetric(help, supplier));
    }

    // ── Histogram Registration ────────────────────────────────────────

    /**
     * Registers a histogram with custom bucket boundaries.
     *
     * @param name    histogram name
     * @param help    description
     * @param buckets bucket boundaries (must be in ascending order)
     */
    public void registerHistogram(String name, String help, double... buckets) {
        // As with registerCounter, the first bucket set registered under a name is kept and later
        // ones are ignored.
        histograms.putIfAbsent(name, new HistogramMetric(help, buckets));
    }

    /**
     * Records a value into a histogram.
     *
     * @param name  histogram name
     * @param value the observed value
     */
    public void observeHistogram(String name, double value) {
        HistogramMetric histogram = histograms.get(name);
        if (histogram != null) {
            histogram.observe(value);
        }
    }

    // ── Export ─────────────────────────────────────────────────────────

    /**
     * Exports all metrics in Prometheus text exposition format v0.0.4.
     *
     * <p>Each metric family includes:
     * <ul>
     *   <li>{@code # HELP} — metric description</li>
     *   <li>{@code # TYPE} — metric type (counter/gauge/histogram)</li>
     *   <li>Data lines with labels if applicable</li>
     * </ul>
     * </p>
     *
     * @return Prometheus-compatible metrics string
     */
    public String export() {
        // Families appear as counters, then gauges, then histograms. Within each group the order
        // follows map iteration, not registration order.
        StringBuilder sb = new StringBuilder(4096);

        // ── Counters ──────────────────────────────────────────────
        for (Map.Entry<String, CounterMetric> entry : counters.entrySet()) {
            String name = entry.getKey();
            CounterMetric cm = entry.getValue();

            sb.append("# HELP ").append(name).append(' ').append(cm.help).append('\n');
            sb.append("# TYPE ").append(name).append(" counter\n");
            // Reads the live value on every export, so each scrape shows the current total.
            sb.append(name).append(' ').append(cm.get()).append('\n');
        }

        // ── Gauges ────────────────────────────────────────────────
        for (Map.Entry<String, GaugeMetric> entry : gauges.entrySet()) {
            String name = entry.getKey();
            GaugeMetric gm = entry.getValue();

            sb.append("# HELP ").append(name).append(' ').append(gm.help).append('\n');
            sb.append("# TYPE ").append(name).append(" gauge\n");
            // A long gauge prints with no decimal point (42) and a double gauge with one (42.0).
            // NaN prints as "NaN".
            sb.append(name).append(' ').append(gm.get()).append('\n');
        }

        // ── Histograms ────────────────────────────────────────────
        for (Map.Entry<String, HistogramMetric> entry : histograms.entrySet()) {
            String name = entry.getKey();
            HistogramMetric hm = entry.getValue();

            sb.append("# HELP ").append(name).append(' ').append(hm.help).append('\n');
            sb.append("# TYPE ").append(name).append(" histogram\n");

            // Cumulative bucket counts
            long cumulative = 0;
            // Stored counts are per bucket; the running total turns them into the cumulative
            // counts the format expects. Example: bounds {0.1, 1.0} with observations 0.05, 0.5
            // and 2 give le="0.1" 1, le="1.0" 2 and le="+Inf" 3.
            for (int i = 0; i < hm.bucketBoundaries.length; i++) {
                cumulative += hm.bucketCounts[i].get();
                sb.append(name).append("_bucket{le=\"")
                        .append(hm.bucketBoundaries[i])
                        .append("\"} ").append(cumulative).append('\n');
            }
            // +Inf bucket
            cumulative += hm.infBucket.get();
            sb.append(name).append("_bucket{le=\"+Inf\"} ").append(cumulative).append('\n');

            // Sum and count
            sb.append(name).append("_sum ").append(hm.sum.sum()).append('\n');
            // _count equals the +Inf bucket by construction. Counts and sum are read one at a time
            // without a lock, so an observation made during export can show in some lines and not
            // in others.
            sb.append(name).append("_count ").append(cumulative).append('\n');
        }

        return sb.toString();
    }

    /**
     * Returns the number of registered metrics of all types.
     */
    public int getMetricCount() {
        return counters.size() + gauges.size() + histograms.size();
    }

    // ── Internal Metric Types ─────────────────────────────────────────

    private record CounterMetric(String help, Object source) {
        CounterMetric(String help, AtomicLong value) {
            this(help, (Object) value);
        }
        CounterMetric(String help, java.util.function.LongSupplier supplier) {
            this(help, (Object) supplier);
        }
        /**
         * The constructors here store only an AtomicLong or a LongSupplier. Any other source reads
         * as 0.
         */
        long get() {
            if (source instanceof AtomicLong al) return al.get();
            if (source instanceof java.util.function.LongSupplier ls) return ls.getAsLong();
            return 0;
        }
    }

    private record GaugeMetric(String help, Object source) {
        GaugeMetric(String help, java.util.function.LongSupplier supplier) {
            this(help, (Object) supplier);
        }
        GaugeMetric(String help, DoubleSupplier supplier) {
            this(help, (Object) supplier);
        }
        String get() {
            if (source instanceof java.util.function.LongSupplier ls) return String.valueOf(ls.getAsLong());
            if (source instanceof DoubleSupplier ds) return String.valueOf(ds.getAsDouble());
            return "0";
        }
    }

    private static class HistogramMetric {
        final String help;
        final double[] bucketBoundaries;
        final AtomicLong[] bucketCounts;
        final AtomicLong infBucket = new AtomicLong(0);
        final DoubleAdder sum = new DoubleAdder();

        HistogramMetric(String help, double[] bucketBoundaries) {
            this.help = help;
            this.bucketBoundaries = bucketBoundaries;
            this.bucketCounts = new AtomicLong[bucketBoundaries.length];
            for (int i = 0; i < bucketBoundaries.length; i++) {
                bucketCounts[i] = new AtomicLong(0);
            }
        }

        /**
         * Each value increments exactly one stored bucket, the first whose bound is at least the
         * value; this relies on ascending bounds. With no bounds, every value goes to +Inf. A NaN
         * fails every comparison, lands in +Inf and turns the sum into NaN.
         */
        void observe(double value) {
            sum.add(value);
            boolean placed = false;
            for (int i = 0; i < bucketBoundaries.length; i++) {
                if (value <= bucketBoundaries[i]) {
                    bucketCounts[i].incrementAndGet();
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                infBucket.incrementAndGet();
            }
        }
    }
}
