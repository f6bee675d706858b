/*
 * Holds a plugin's metrics in a HashMap, keying each one by the plugin class's simple name, a dot,
 * then the given name.
 */
package au.com.zenranex.dripreporter;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;

public class DripMetricSet implements MetricSet
{
	private final Class plugin;
	private final Map<String, Metric> metrics;

	public DripMetricSet(Class plugin)
	{
		super();

		this.plugin = plugin;
		this.metrics = new HashMap<>();

	}

	public Metric addMetric(Metric meter, String name)
	{
		String metricname = plugin.getSimpleName() + "." + name;
		// Returns the metric already stored under that key, or null if there was none; the new
		// metric replaces it.
		return metrics.put(metricname, meter);
	}

	@Override
	public Map<String, Metric> getMetrics()
	{
		return metrics;
	}
}
