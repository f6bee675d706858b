package au.com.zenranex.dripcore;

import au.com.zenranex.dripcore.metrics.SimpleMetricSet;
import au.com.zenranex.dripreporter.DripHealthCheck;
import au.com.zenranex.dripreporter.DripMeter;
import au.com.zenranex.dripreporter.DripMetricSet;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.jvm.CachedThreadStatesGaugeSet;
import com.codahale.metrics.jvm.ClassLoadingGaugeSet;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.JvmAttributeGaugeSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Holds the metric and health check registries in static fields, so every instance shares them.
 * Constructing a MetricCore replaces both registries, which drops anything registered before, and
 * sets the enabled flag for good.
 */
public class MetricCore
{
	private final Logger log;
	/**
	 * Null until the first MetricCore is built, so both static getters return null before then.
	 */
	private static MetricRegistry registry;
	private static HealthCheckRegistry hRegistry;
	private static boolean enabled = false;

	public MetricCore(Logger log)
	{
		this.log = log;
		registry = new MetricRegistry();
		hRegistry = new HealthCheckRegistry();
		enabled = true;
	}

	public static MetricRegistry getRegistry()
	{
		return registry;
	}

	public static HealthCheckRegistry getHealthRegistry()
	{
		return hRegistry;
	}

	/**
	 * Test is The DripReporter is currently loaded and enabled.
	 *
	 * This should be called before any attempt to use the DripReporter api
	 *
	 * @return boolean of is the DripReporter is loaded and enabled.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Registers the check as the lower-cased simple name of its plugin class, a dot, then its name.
	 *
	 * @param check the supplied DripHealthCheck
	 */
	public void addDripHealthCheck(DripHealthCheck check)
	{
		hRegistry.register(constructName(check.getPlugin(), check.getName()), check);
	}

	/**
	 * Registers a new Meter for use and returns it; a name already taken logs a warning, and the
	 * meter is returned unregistered.
	 *
	 * @param plugin the plugin that is registering it
	 * @param name varargs list of names
	 * @return the DripMeter
	 */
	public DripMeter addMeter(Class plugin, String... name)
	{
		DripMeter meter = new DripMeter();
		try
		{
			registry.register(constructName(plugin, name), meter);
		}

		catch (IllegalArgumentException e)
		{
			log.warning("Attempt to register metric failed: " + e.getMessage());
		}
		return meter;
	}

	/**
	 * Registers a new Gauge for use.
	 *
	 * @param monitor the plugin that is registering it
	 * @param gauge the gauge
	 * @param names varargs list of names
	 */
	public void addGauge(Class monitor, Gauge gauge, String... names)
	{
		String meterName = constructName(monitor, names);

		// Unlike addMetricSet, a name that is already registered is not caught here; the
		// registry's IllegalArgumentException reaches the caller.
		registry.register(meterName, gauge);
	}

	/**
	 * Registers a DripMetricSet to the registry which is plugin specific.
	 * There is no check to ensure that mutliple plugins using the same key cannot
	 * override each other.
	 *
	 * @param plugin
	 * @param set
	 */
	public void addDripMetricSet(Class plugin, DripMetricSet set)
	{
		// DripMetricSet keys already start with the plugin's simple name, so class Foo with metric
		// "hits" is registered as "Foo.Foo.hits".
		addMetricSet(updateMetricName(set, plugin.getSimpleName()));
	}

	/**
	 * Adds the supplied metricset to the registry
	 * 
	 * @param set metricset
	 */
	public void addMetricSet(MetricSet set)
	{
		try
		{
			// registerAll registers entries one by one, so entries registered before a clashing
			// name stay registered. The rest are skipped and only a warning is logged.
			registry.registerAll(set);
		}

		catch (IllegalArgumentException e)
		{
			log.warning("Attempt to register metric failed: " + e.getMessage());
		}
	}

	/**
	 * Intercept any uncaught Exceptions and updates the metrics when these occur.
	 * 
	 */

	public void createUncaughtExceptionHandler(Class clazz, String prefix)
	{
		// The name is the fully qualified class name, a dot, then the prefix. A second call with
		// the same class and prefix throws, because the name is already registered.
		String name = MetricRegistry.name(clazz, prefix);
		Meter uncaught = new Meter();
		registry.register(name, uncaught);
		// Replaces the JVM-wide default handler, which covers every thread that has no handler of
		// its own.
		Thread.setDefaultUncaughtExceptionHandler(create(uncaught));
		log.info("The Default Exceptions are now handled by a Custom Handler");
	}

	public void setupJVMMonitoring()
	{
		MetricSet jvm = new JvmAttributeGaugeSet();
		MetricSet memory = new MemoryUsageGaugeSet();
		// Thread states are recomputed at most once every 10 seconds and cached in between.
		MetricSet threads = new CachedThreadStatesGaugeSet(10, TimeUnit.SECONDS);
		MetricSet gc = new GarbageCollectorMetricSet();
		MetricSet cloader = new ClassLoadingGaugeSet();
		// Each key gets a group prefix, so the memory set's "heap.used" becomes
		// "memoryusagemetrics.heap.used".
		addMetricSet(updateMetricName(jvm, "jvmattributes"));
		addMetricSet(updateMetricName(memory, "memoryusagemetrics"));
		addMetricSet(updateMetricName(threads, "Threadmetrics"));
		addMetricSet(updateMetricName(gc, "garbagecollectormetrics"));
		addMetricSet(updateMetricName(cloader, "classloadmetrics"));
	}

	/**
	 * Removes the supplied key from the registry
	 *
	 * @param name name of the metric
	 *
	 * @return boolean is removed
	 */
	public boolean removeMetric(String name)
	{
		return registry.remove(name);
	}

	private String constructName(Class monitor, String... metricName)
	{

		// The lower-cased simple class name comes first, then the names joined with dots; null or
		// empty names are skipped. TpsMonitor with "tps", "current" gives
		// "tpsmonitor.tps.current".
		return MetricRegistry.name(monitor.getSimpleName().toLowerCase(), metricName);
	}

	private MetricSet updateMetricName(MetricSet set, String prefix)
	{
		SimpleMetricSet simpleSet = new SimpleMetricSet();

		for (Map.Entry<String, Metric> entry : set.getMetrics().entrySet())
		{
			// Keys are copied unchanged after "prefix."; the metric objects themselves are shared
			// with the source set.
			String name = prefix + "." + entry.getKey();

			simpleSet.add(name, entry.getValue());
		}

		return simpleSet;
	}

	private Thread.UncaughtExceptionHandler create(Meter metric)
	{
		return ((t, e) ->
				{
					metric.mark();
					// The type printed is that of the wrapped cause when there is one, but the
					// message and stack trace are from the outer throwable.
					Throwable cause = e.getCause() != null ? e.getCause() : e;
					System.out.println("[WARNING] Uncaught Exception:" + cause.getClass().getCanonicalName());
					System.out.println("[WARNING]" + e.getMessage());
					e.printStackTrace();
				});
	}
}
