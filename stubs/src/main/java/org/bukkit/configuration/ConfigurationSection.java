// Stand-in of the Bukkit server (not Bukkit itself): nested settings read and written by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationSection
{
	protected final Map<String, Object> values;
	protected ConfigurationSection defaults;

	protected ConfigurationSection(Map<String, Object> values, ConfigurationSection defaults)
	{
		this.values = values;
		this.defaults = defaults;
	}

	/**
	 * The value at the path, or def when this section has none; the defaults are not asked.
	 */
	public Object get(String path, Object def)
	{
		Object value = values;
		for (String key : path.split("\\."))
		{
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value == null ? def : value;
	}

	/**
	 * The value at the path, or else the defaults' value there.
	 */
	public Object get(String path)
	{
		return get(path, defaults == null ? null : defaults.get(path));
	}

	public boolean getBoolean(String path)
	{
		return Boolean.TRUE.equals(get(path));
	}

	public boolean getBoolean(String path, boolean def)
	{
		Object value = get(path, def);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public int getInt(String path, int def)
	{
		Object value = get(path, def);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	public String getString(String path, String def)
	{
		Object value = get(path, def);
		return value == null ? null : value.toString();
	}

	public List<String> getStringList(String path)
	{
		List<String> list = new ArrayList<>();
		Object value = get(path);
		if (value instanceof List)
		{
			for (Object item : (List<?>) value)
			{
				// Every item is kept as its text, even null or a nested map, whereas Bukkit keeps
				// only strings and primitive wrappers.
				list.add(String.valueOf(item));
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path)
	{
		Object value = get(path);
		return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value, defaults == null ? null : defaults.getConfigurationSection(path)) : null;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value)
	{
		Map<String, Object> map = values;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++)
		{
			if (!(map.get(keys[i]) instanceof Map))
			{
				map.put(keys[i], new LinkedHashMap<String, Object>());
			}
			map = (Map<String, Object>) map.get(keys[i]);
		}
		// A null value stays as a key mapped to null, whereas Bukkit removes the entry; get still
		// treats it as absent.
		map.put(keys[keys.length - 1], value);
	}
}
