/*
 * Collects metrics under caller-chosen names so that a renamed copy of another set can be
 * registered. A repeated name replaces the earlier metric, and getMetrics returns the live map.
 */
package au.com.zenranex.dripcore.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;

public class SimpleMetricSet implements MetricSet
{
	private final Map<String, Metric> metrics;

	public SimpleMetricSet()
	{
		metrics = new HashMap<>();
	}

	public void addAll(MetricSet set)
	{
		metrics.putAll(set.getMetrics());
	}

	public void add(String name, Metric metric)
	{
		metrics.put(name, metric);
	}

	@Override
	public Map<String, Metric> getMetrics()
	{
		return metrics;
	}
}
