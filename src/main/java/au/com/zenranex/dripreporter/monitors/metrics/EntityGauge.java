package au.com.zenranex.dripreporter.monitors.metrics;

import au.com.zenranex.dripreporter.monitors.EntityMonitor;

import com.codahale.metrics.CachedGauge;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * Counts the entities of one class in EntityMonitor's latest snapshot of a world, as the other
 * entity gauges do; a world with no snapshot yet counts zero.
 */
public class EntityGauge extends CachedGauge<Integer> {

    private final World world;
    private final Class clazz;

    public EntityGauge(World world, Class clazz, long cacheTime, TimeUnit unit) {
        super(cacheTime, unit);
        this.world = world;
        this.clazz = clazz;
    }

    @Override
    protected Integer loadValue() {
        int result = 0;
        for (Entity e : EntityMonitor.getEntityLists().getOrDefault(world.getUID(), Collections.emptyList())) {
            if (clazz.isInstance(e)) result++;
        }
        return result;
    }
}
