/*
 * Keeps EntityMonitor in step with worlds loaded or unloaded after startup. A loaded world that is
 * not yet processed and passes the monitor's world filter gets its gauges created, registered with
 * DripReporter, added to the monitor's own map and marked loaded. An unloaded world that was
 * processed has its gauges removed.
 */
package au.com.zenranex.dripreporter.events;

import au.com.zenranex.dripreporter.DripReporter;
import au.com.zenranex.dripreporter.monitors.EntityMonitor;

import com.codahale.metrics.Metric;

import java.util.Map;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public class WorldEntityMonitorEvents implements Listener {
    private  final EntityMonitor set;

    public WorldEntityMonitorEvents(EntityMonitor monitorset) {
        set = monitorset;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onWorldLoad(WorldLoadEvent event) {
        // Skipping processed worlds stops gauges being created twice for a world the constructor
        // already set up.
        if (set.isWorldLoaded(event.getWorld())) return;
        if (set.shouldLoadWorld(event.getWorld())) {
            Map<String, Metric> metrics = set.createGauges(event.getWorld());
            for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
                DripReporter.instance.addMetric(entry.getKey(), entry.getValue());
            }
            set.getMetrics().putAll(metrics);
            set.getLoadedWorlds().put(event.getWorld(),true);
            DripReporter.instance.getLogger().info("EntityMonitor enabled on " + event.getWorld().getName());
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        World world =  event.getWorld();
        if(set.isWorldLoaded(world)){
            set.unloadGauges(world);
        }
        // This line is logged even for worlds that were never monitored.
        DripReporter.instance.getLogger().info("EntityMonitor disabled on " + event.getWorld().getName());
    }
}
