// Stand-in of the Bukkit server (not Bukkit itself): a root of settings that can fall back to defaults.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration extends ConfigurationSection
{
	public Configuration()
	{
		super(new LinkedHashMap<>(), null);
	}

	public void setDefaults(Configuration defaults)
	{
		this.defaults = defaults;
	}

	/**
	 * Adds every value of the given configuration to the defaults, creating them when there are none.
	 */
	public void addDefaults(Configuration defaults)
	{
		if (this.defaults == null)
		{
			this.defaults = new Configuration();
		}
		merge(this.defaults.values, defaults.values);
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> into, Map<String, Object> from)
	{
		for (Map.Entry<String, Object> entry : from.entrySet())
		{
			if (entry.getValue() instanceof Map && into.get(entry.getKey()) instanceof Map)
			{
				merge((Map<String, Object>) into.get(entry.getKey()), (Map<String, Object>) entry.getValue());
			}
			else
			{
				into.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
