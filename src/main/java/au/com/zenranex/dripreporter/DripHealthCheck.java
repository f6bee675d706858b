/*
 * Health check base that carries a plugin class and a name, which addDripHealthCheck joins into
 * the key the check is registered under.
 */
package au.com.zenranex.dripreporter;

import com.codahale.metrics.health.HealthCheck;

public abstract class DripHealthCheck extends HealthCheck
{

	private final Class plugin;
	private final String name;

	public Class getPlugin()
	{
		return plugin;
	}

	public String getName()
	{
		return name;
	}

	public DripHealthCheck(Class plugin, String name)
	{
		super();

		this.plugin = plugin;
		this.name = name;
	}
}
