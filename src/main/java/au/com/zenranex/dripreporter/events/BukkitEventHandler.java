/*
 * Counts player quits on a meter registered with the parts event and quit, created only if the
 * plugin is enabled when this listener is built; otherwise quits are ignored.
 */
package au.com.zenranex.dripreporter.events;

import au.com.zenranex.dripreporter.DripMeter;
import au.com.zenranex.dripreporter.DripReporter;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class BukkitEventHandler implements Listener
{
	private DripMeter quitMeter = null;

	public BukkitEventHandler(DripReporter reporter)
	{
		if (reporter.isEnabled())
			quitMeter = reporter.addMeter(DripReporter.class, "event", "quit");
	}

	@EventHandler(ignoreCancelled = true)
	public void onQuit(PlayerQuitEvent event)
	{
		if (quitMeter != null)
			quitMeter.mark();
	}

}
