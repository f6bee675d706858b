/*
 * Publishes per-world entity gauges: total entities, living entities and players, plus one
 * EntityGauge per EntityType when fullbreakdown is set. A repeating sync task copies each selected
 * world's entity list into a static map keyed by world UUID, and the total and living gauges count
 * from those copies. The processed map records which worlds have gauges; createGauges sets it, and
 * unloadGauges clears it together with the world's list. The constructor covers worlds present at
 * startup, and WorldEntityMonitorEvents handles later loads and unloads.
 */
package au.com.zenranex.dripreporter.monitors;

import au.com.zenranex.dripreporter.DripHealthCheck;
import au.com.zenranex.dripreporter.DripReporter;
import au.com.zenranex.dripreporter.monitors.metrics.EntityGauge;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.health.HealthCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class EntityMonitor implements MetricSet
{
    /**
     * Static, so it is shared by every instance; the refresh task fills it and unloadGauges
     * removes entries.
     */
    private static final Map<UUID, List<Entity>> entityLists = new HashMap<>();
    private static int taskId;
    private final Map<String, Metric> gauges =  new HashMap<>();
    /**
     * Names of worlds to monitor; null means every world.
     */
    private final List<String> worlds;
    /**
     * Worlds that already have gauges; every value stored here is true.
     */
    private final Map<World, Boolean> processed;
    private final String metricGroupName = "entitymonitor";
    private final boolean fullbreakdown;
    /**
     * Used in two units: seconds for how long each gauge caches its value, and ticks for the
     * period of the refresh task.
     */
    private final Integer cacheTime;

    public EntityMonitor(Integer cacheTime, Boolean fullbreakdown) {
        this(cacheTime,fullbreakdown,null);
    }

    public EntityMonitor(Integer cacheTime, Boolean fullbreakdown, List<String> worlds) {
        this.worlds = worlds;
        this.fullbreakdown = fullbreakdown;
        this.cacheTime = cacheTime;
        this.processed = new HashMap<>();
        // With a list, only named worlds get gauges; without one, every current world does.
        if (worlds != null ) {
            for (World world : Bukkit.getWorlds()) {
                    if (isWorldLoaded(world)) continue;
                    if (worlds.contains(world.getName())) {
                        gauges.putAll(createGauges(world));
                        DripReporter.instance.getLogger().info("entitymonitor enabled on " + world.getName());
                        processed.put(world, true);
                    }

            }
        } else {
            for (World world : Bukkit.getWorlds()) {
                if (isWorldLoaded(world)) continue;
                gauges.putAll(createGauges(world));
                DripReporter.instance.getLogger().info("entitymonitor enabled on " + world.getName());
            }
        }
        taskId = Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(DripReporter.instance
            , () -> {
			for (World world : Bukkit.getWorlds()) {
                if (shouldLoadWorld(world)) {
                    updateEntitiesList(world);
                }
            }
            } , 0, cacheTime);
        DripReporter.instance.addDripHealthCheck(new DripHealthCheck(DripReporter.class, "entitymonitor") {
            @Override
            protected HealthCheck.Result check() {
                // processed gains a world when its gauges are made, but entityLists gains it only
                // once the task has run for it, so the sizes can differ briefly after a world
                // loads.
                if (processed.size() != entityLists.size()) {
                    return HealthCheck.Result.unhealthy("Missing Values for worlds - see admin");
                }
                if (taskId == -1) {
                    return HealthCheck.Result.unhealthy("Task did not schedule");
                }
                return HealthCheck.Result.healthy();
            }
        });
    }

    public static Map<UUID, List<Entity>> getEntityLists() {
        return entityLists;
    }

    /**
     * Cancels the entity list refresh task.
     */
    public static void cancelTask(){
        // taskId is static, so this cancels the task scheduled by the most recently constructed
        // monitor.
        Bukkit.getServer().getScheduler().cancelTask(taskId);
    }



    public void unloadGauges(World world) {
        Iterator<Map.Entry<String, Metric>> iterator = gauges.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Metric> entry = iterator.next();
            // Matching the prefix with its trailing dot keeps world a from removing world ab's
            // gauges: entitymonitor.a. does not match entitymonitor.ab.totalentities.
            if (entry.getKey().startsWith(metricPrefix(world) + ".")){
                    // An entry leaves the local map only if DripReporter reports it removed.
                    if(DripReporter.instance.removeMetric(entry.getKey()))
                        iterator.remove();

                }

        }
        // processed and the entity list are cleared even when some metrics could not be removed.
        processed.remove(world);
        entityLists.remove(world.getUID());
    }

    private String createMetricName(World world, String suffix) {
        return metricPrefix(world) +"."+suffix;
    }
    private String metricPrefix(World world) {
        return  metricGroupName +"."+ world.getName();
    }

    public Map<String,Metric> createGauges(World world) {
        Map<String, Metric> metrics = new HashMap<>();
        // A CachedGauge calls loadValue at most once per cacheTime seconds and returns the cached
        // value in between.
        Metric totalGauge = new CachedGauge<Integer>(this.cacheTime, TimeUnit.SECONDS) {
            private Integer lastValue = 0;

            @Override
            protected Integer loadValue() {
                try {
                    // Before the task has stored a list for this world, get returns null and size
                    // throws; the catch then returns the last value, which starts at 0.
                    lastValue = entityLists.get(world.getUID()).size();
                } catch (Exception e) {
                    DripReporter.instance.getLogger().info("Error totalentities: " + e.getLocalizedMessage());
                }
                return this.lastValue;
            }
        };
        metrics.put(createMetricName(world,"totalentities"), totalGauge);

        Metric livingGauge = new CachedGauge<Integer>(this.cacheTime, TimeUnit.SECONDS) {
            private Integer lastValue = 0;

            @Override
            protected Integer loadValue() {
                try {
                    this.lastValue = getLivingEntities(world);
                }catch(Exception e){
                    DripReporter.instance.getLogger().info("Error livingentities: " + e.getLocalizedMessage());
                }
                return this.lastValue;
            }
        };
        metrics.put(createMetricName(world,"livingentities"), livingGauge);

        Metric playerGauge = new CachedGauge<Integer>(this.cacheTime, TimeUnit.SECONDS) {
            private Integer lastValue = 0;

            @Override
            protected Integer loadValue() {
                try {
                    // Players are read from the world directly, not from the copied list.
                    this.lastValue = world.getPlayers().size();
                }catch (Exception e){
                    DripReporter.instance.getLogger().info("Error playerentities: " + e.getLocalizedMessage());
                }
                return this.lastValue;
            }
        };
        metrics.put(createMetricName(world,"playerentities"), playerGauge);

        if(fullbreakdown) {
            for (EntityType type : EntityType.values()) {
                Metric typeGauge = new EntityGauge(world, type.getEntityClass(), cacheTime, TimeUnit.SECONDS);
                metrics.put(createMetricName(world,"entities."+type.name()), typeGauge);
            }
        }
        // Because the world is marked here, every caller of createGauges also marks it processed.
        processed.put(world, true);
        return metrics;

    }

    public boolean isWorldLoaded(World world){
        return processed.containsKey(world) && processed.get(world);
    }

    @Override
    public Map<String, Metric> getMetrics() {
        return gauges;
    }




    public Map<World, Boolean> getLoadedWorlds() {
        return processed;
    }

    public boolean shouldLoadWorld(World world) {
        if (this.worlds != null) {
            return this.worlds.contains(world.getName());
        } else {
            return true;
        }
    }

    private Integer getLivingEntities(World world) {
        int result = 0;
        if(!entityLists.containsKey(world.getUID()))
            return 0;
		for (Entity e : entityLists.get(world.getUID())){
            if (e instanceof LivingEntity) result++;
        }
        return result;
    }

    private void updateEntitiesList(World world){
        // Copying into a new list gives the gauges a snapshot that later world changes do not
        // alter.
        List<Entity> entities = new ArrayList<>(world.getEntities());
        entityLists.put(world.getUID(),entities);
    }
}
