/*
 * Estimates server ticks per second from the wall-clock time between calls to run, taking interval
 * as the number of ticks between calls. Each run stores the latest figure for the tps.current
 * gauge. It also appends that figure to a history of at most 10 readings, which tps.average
 * averages. When the server's recentTps field can be reached by reflection, three more gauges
 * expose its first three entries.
 */
package au.com.zenranex.dripreporter.monitors;

import au.com.zenranex.dripreporter.DripReporter;
import au.com.zenranex.dripreporter.utilities.ReflectionUtils;

import com.codahale.metrics.Gauge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Deque;
import java.util.LinkedList;

import org.bukkit.Bukkit;

public class TpsMonitor implements Runnable
{
	private final Deque<Float> loggedTps = new LinkedList<>();
	private long lastCall = System.nanoTime() - 30000000L;
	private float tps = 20.0F;
	public static int interval = 40;
	private static DripReporter plugin;

	public TpsMonitor(DripReporter plugin, Integer interv) {
		TpsMonitor.plugin = plugin;
		interval = interv;
		if (plugin.isEnabled()) {
			createGauge();
			createAvGauge();
			if (this.getNmsTps()[0] != -1){ createNMSGauge(); }
		}
	}

	private void createGauge(){
		Gauge<Float> tpsGauge = () -> tps;
		plugin.addGauge(TpsMonitor.class,tpsGauge, "tps.current");
	}
	private void createAvGauge(){
		Gauge<Float> tpsGauge = this::getAverageTps;

		plugin.addGauge(TpsMonitor.class,tpsGauge, "tps.average");
	}

	private void createNMSGauge(){
		Gauge<Double> nmsTps = () -> getNmsTps()[0];
		plugin.addGauge(TpsMonitor.class,nmsTps, "tps.nms");

		Gauge<Double> nms5Tps = () -> getNmsTps()[1];
		plugin.addGauge(TpsMonitor.class,nms5Tps, "tps.nms5m");

		Gauge<Double> nms15Tps = () -> getNmsTps()[2];
		plugin.addGauge(TpsMonitor.class,nms15Tps, "tps.nms15m");
	}
	
	private void addTps(Float tps){
		// Readings above 20 stay out of the average but still show in tps.current. Past 10
		// entries, the oldest is dropped.
		if(tps != null && tps <= 20){
			this.loggedTps.add(tps);
		}
		if (loggedTps.size() > 10){loggedTps.poll();}
    }
	private float getAverageTps(){
		float amount = 0;
		for(Float f : loggedTps){
			if(f != null) amount += f;
		}
		return amount/loggedTps.size();
	}
	
	private void setTps(float newTps){
		tps = newTps;
    }
	 
	public final void run(){
		long currentTime = System.nanoTime();
		long spentNanos = currentTime - lastCall;
		double elapsedSecs = spentNanos / 1000000000.0D;
		// A zero gap would divide by zero, so it is treated as one second.
		if(elapsedSecs == 0){
			elapsedSecs = 1.0;
		}
		// For example, interval 40 with 2.0 seconds elapsed gives 20.0, and 2.5 seconds gives
		// 16.0.
		float calculatedTps = (float) (interval/elapsedSecs);
		setTps(calculatedTps);
		addTps(calculatedTps);
		// The time this method spends counts in the next interval.
		lastCall = currentTime;
    }
    private double[] getNmsTps() {
		try {
			// Get the Server object
			Class<?> craftServer = Class.forName("org.bukkit.craftbukkit." + ReflectionUtils.getServerVersion() + ".CraftServer");
			Method getServer = craftServer.getMethod("getServer");
			Object nmsServer = getServer.invoke(Bukkit.getServer());
			// Use reflection to get the TPS
			return (double[]) nmsServer.getClass().getField("recentTps").get(nmsServer);
		} catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException e) {
			// A one-element array marks failure, which the constructor checks before adding the
			// reflection gauges.
			return new double[]{-1};
		}
    }
}
