/*
 * Keeps ChunkMonitor in step with worlds loaded or unloaded after startup. A loaded world gets a
 * chunk-count gauge created and registered with DripReporter under the monitor's metric name, and
 * an unloaded world has its gauge removed.
 */
package au.com.zenranex.dripreporter.events;

import au.com.zenranex.dripreporter.DripReporter;
import au.com.zenranex.dripreporter.monitors.ChunkMonitor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public class WorldChunkMonitorEvents implements Listener {

    private final ChunkMonitor set;

    public WorldChunkMonitorEvents(ChunkMonitor set) {
        this.set = set;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onWorldLoad(WorldLoadEvent event) {
        // No world filter applies here, so every world that loads is monitored.
        DripReporter.instance.addMetric(set.createMetricName(event.getWorld()), set.createGauge(event.getWorld()));
        DripReporter.instance.getLogger().info("ChunkMonitor enabled on " + event.getWorld().getName());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        set.unloadGauge(event.getWorld());
    }


}
