// Stand-in of the Bukkit server (not Bukkit itself): runs plugins' repeating tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler
{
	private final Map<Integer, long[]> times = new LinkedHashMap<>();
	private final Map<Integer, Runnable> tasks = new LinkedHashMap<>();
	private long currentTick;
	private int nextId = 1;

	/**
	 * Runs the task after delay ticks (at the next tick when 0), then every period ticks; returns its id.
	 */
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period)
	{
		times.put(nextId, new long[]{currentTick + Math.max(delay, 1), Math.max(period, 1)});
		tasks.put(nextId, task);
		return nextId++;
	}

	public void cancelTask(int taskId)
	{
		times.remove(taskId);
		tasks.remove(taskId);
	}

	/**
	 * One server tick: runs every task that is due.
	 */
	public void tick()
	{
		currentTick++;
		for (Integer id : new ArrayList<>(tasks.keySet()))
		{
			long[] time = times.get(id);
			if (time != null && time[0] <= currentTick)
			{
				time[0] += time[1];
				try
				{
					tasks.get(id).run();
				}
				catch (RuntimeException e)
				{
					Bukkit.getLogger().log(Level.WARNING, "Task #" + id + " generated an exception", e);
				}
			}
		}
	}
}
