/*
 * Publishes one gauge per world giving its count of loaded chunks. Counts live in a map keyed by
 * world UUID, seeded when a gauge is created and refreshed for every world by a repeating sync
 * task; each gauge only reads that map. The constructor covers worlds loaded at startup, while
 * WorldChunkMonitorEvents calls createGauge and unloadGauge as worlds come and go. A health check
 * reports unhealthy if the gauge and count maps differ in size or the task id is -1.
 */
package au.com.zenranex.dripreporter.monitors;

import au.com.zenranex.dripreporter.DripHealthCheck;
import au.com.zenranex.dripreporter.DripReporter;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.health.HealthCheck;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class ChunkMonitor implements MetricSet {

    private final String metricGroupName = "chunkmonitor";

    private final Map<UUID, Integer> valuebyWorld;
    private final Map<String, Metric> metrics = new HashMap<>();

    /**
     * Static so cancelTask can reach it without an instance; -1 means no task is scheduled.
     */
    private static int taskID = -1;


    public ChunkMonitor(int refreshRate) {

        this.valuebyWorld = new HashMap<>();
        // Register the currently loaded worlds, keyed by UUID

        for (World world : Bukkit.getWorlds()) {
            valuebyWorld.put(world.getUID(), world.getLoadedChunks().length);
            createGauge(world);
            DripReporter.instance.getLogger().info("ChunkMonitor registered: " + world.getName());
        }
        DripReporter.instance.getLogger().info("Finished Loading ChunkMonitor");
        //Lets register a task to refresh the chunks
        taskID = Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(DripReporter.instance, () -> {
                for (World world : Bukkit.getWorlds()) {
                    valuebyWorld.put(world.getUID(), world.getLoadedChunks().length);
                }
            }
            , refreshRate * 20, refreshRate * 20);

        DripReporter.instance.addDripHealthCheck(new DripHealthCheck(DripReporter.class, "chunkmonitor") {
            @Override
            protected HealthCheck.Result check() {
                // Compares the number of gauges with the number of worlds that have a recorded
                // count. unloadGauge removes both.
                if (metrics.size() != valuebyWorld.size()) {
                    return HealthCheck.Result.unhealthy("Missing Values for worlds - see admin: metrics:" + metrics.size() + " values reported: " + valuebyWorld.size());
                }
                if (taskID == -1) {
                    return HealthCheck.Result.unhealthy("Task did not schedule");
                }
                return HealthCheck.Result.healthy();
            }
        });
    }

    public Metric createGauge(World world) {
        valuebyWorld.put(world.getUID(), world.getLoadedChunks().length);
        // The gauge looks the count up on every read, so it returns null once the world's entry
        // has been removed.
        Metric gauge = (Gauge<Integer>) () -> valuebyWorld.get(world.getUID());
        metrics.put(createMetricName(world), gauge);
        return gauge;
    }

    public String createMetricName(World world) {
        return metricGroupName + "." + world.getName() + ".chunksloaded";
    }


    @Override
    public Map<String, Metric> getMetrics() {
        return metrics;
    }

    public void unloadGauge(World world) {
        // Local state is dropped only when DripReporter confirms the metric was removed; otherwise
        // both maps keep the world.
        if (metrics.containsKey(createMetricName(world)) && DripReporter.instance.removeMetric(createMetricName(world))) {
            metrics.remove(createMetricName(world));
            valuebyWorld.remove(world.getUID());
            DripReporter.instance.getLogger().info("ChunkMonitor deregistered: " + world.getName());
        }
    }


    /**
     * Cancels the chunk refresh task if it is scheduled.
     */
    public static void cancelTask() {
        if (taskID != -1) {
            Bukkit.getScheduler().cancelTask(taskID);
        }
        taskID = -1;
    }

}
