package au.com.zenranex.dripreporter;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;

/**
 * In DripReporter, names are the lower-cased simple class name followed by the given names joined
 * with dots, so addMeter(Foo.class, "a", "b") registers "foo.a.b". Both registries stay null until
 * a MetricCore is constructed, which happens only when monitor.enabled is true. A duplicate name
 * from addGauge throws, while addMeter and addDripMetricSet log a warning and continue.
 */
public interface DripReporterApi
{

	/**
	 * Test is The DripReporter is currently loaded and enabled.
	 * <p>
	 * This should be called before any attempt to use the DripReporter api
	 *
	 * @return boolean of is the DripReporter is loaded and enabled.
	 */
	boolean isEnabled();

	/**
	 * Registers the supplied DripHealthCheck.
	 * <p>
	 * If no HealthReporters are enabled (via the config), the healthchecks
	 * are just never called.
	 *
	 * @param check the supplied DripHealthCheck
	 */
	void addDripHealthCheck(DripHealthCheck check);

	/**
	 * Registers a new Meter for use and returns it.
	 *
	 * @param plugin the plugin that is registering it
	 * @param names varargs list of names
	 *
	 * @return the registered DripMeter
	 */
	DripMeter addMeter(Class plugin, String... names);

	/**
	 * Registers a new Gauge for use.
	 *
	 * @param monitor the plugin that is registering it
	 * @param gauge the gauge
	 * @param names varargs list of names
	 */
	void addGauge(Class monitor, Gauge gauge, String... names);

	/**
	 * Registers a DripMetricSet to the registry which is plugin specific.
	 * <p>
	 * There is no check to ensure that mutliple plugins using the same key cannot
	 * override each other.
	 *
	 * @param plugin
	 * @param set
	 */
	void addDripMetricSet(Class plugin, DripMetricSet set);

	/**
	 * Get the codahale Metric Registry directly.
	 * <p>
	 * This does not provide any name resolution and you will have to define the metric
	 * name directly for all interactions.
	 *
	 * @return the registry itself
	 */
	MetricRegistry getRegistry();

	/**
	 * Get the codahale HealthCheckRegistry directly.
	 * <p>
	 * This does not provide any name resolution and you will have to define the healcheck
	 * name directly for all interactions.
	 *
	 * @return the healthcheck registry
	 */
	HealthCheckRegistry getHealthRegistry();
}
