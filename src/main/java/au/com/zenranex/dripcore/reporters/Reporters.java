package au.com.zenranex.dripcore.reporters;

import au.com.zenranex.dripreporter.DripHealthCheck;
import au.com.zenranex.dripreporter.DripReporterApi;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.collectd.CollectdReporter;
import com.codahale.metrics.collectd.Sender;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.codahale.metrics.graphite.GraphiteSender;
import com.codahale.metrics.graphite.GraphiteUDP;
import com.codahale.metrics.health.HealthCheck;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class Reporters
{

	/**
	 * Shared by every reporter set up in this class; entries are only ever added, or replaced by start.
	 */
	private final static List<ScheduledReporter> scheduledreporters = new ArrayList<>();

	/**
	 * How each reporter set up here is built again from its sender and settings, because a
	 * ScheduledReporter that was started once cannot start again.
	 */
	private final static Map<ScheduledReporter, Supplier<ScheduledReporter>> builders = new HashMap<>();

	public static void shutdown()
	{

		for (ScheduledReporter reporter : scheduledreporters)
		{
			reporter.stop();
			reporter.close();
		}
	}

	public static void addReporter(ScheduledReporter reporter)
	{
		scheduledreporters.add(reporter);
	}

	public static void setUpGraphiteReporter(String host, Integer port, Integer frequency, boolean useUDP, String serverName, String serverType, DripReporterApi api, MetricRegistry registry)
	{

		final GraphiteSender graphite;
		if (useUDP)
		{
			graphite = new GraphiteUDP(new InetSocketAddress(host, port));
		}

		else
		{
			graphite = new Graphite(new InetSocketAddress(host, port));
		}

		// serverType and serverName are joined with no separator, so "bukkit" and "lobby" give the
		// prefix "dripreporterbukkitlobby".
		final Supplier<ScheduledReporter> builder = () -> GraphiteReporter.forRegistry(registry)
				.prefixedWith("dripreporter" + serverType + serverName)
				.convertRatesTo(TimeUnit.SECONDS)
				.convertDurationsTo(TimeUnit.MILLISECONDS)
				.filter(MetricFilter.ALL)
				.build(graphite);
		final ScheduledReporter reporter = builder.get();

		reporter.start(frequency, TimeUnit.SECONDS);
		// start waits a full period before the first send; this sends one report right away.
		reporter.report();
		scheduledreporters.add(reporter);
		builders.put(reporter, builder);
		// The CollectD check has a name of its own, "collectdReporter", so the registry holds both.
		api.addDripHealthCheck(new DripHealthCheck(api.getClass(), "scheduledReporters")
		{
			@Override
			protected Result check() throws Exception
			{
				String message = "";
				boolean unhealthy = false;

				// Any recorded write failure makes the check unhealthy even while the sender is
				// connected.
				if (graphite.getFailures() > 0)
				{
					unhealthy = true;
					message = "Graphite has write Failures: " + graphite.getFailures();
				}

				if (graphite.isConnected() && !unhealthy)
				{
					return Result.healthy();
				}

				else
				{

					// The check itself tries to reconnect when not connected. Once connected it
					// flushes, but it still reports the earlier failures.
					if (!graphite.isConnected())
					{
						graphite.connect();
					}

					if (graphite.isConnected())
					{
						graphite.flush();
						if (unhealthy)
						{
							return Result.unhealthy(message);
						}

						return Result.healthy();
					}

					else
					{
						return Result.unhealthy("Could not connect to Graphite");
					}
				}
			}
		});
	}

	public static List<ScheduledReporter> getScheduledreporters()
	{
		return scheduledreporters;
	}

	/**
	 * Sets up the CollectD reporter and its health check.
	 *
	 * @param host Host you are connecting to
	 * @param port port to connect to
	 * @param frequency how often to report, in seconds
	 * @param registry the registry to report
	 * @param api the api the health check is registered with
	 */
	public static void setUpCollectdReporter(String host, Integer port, Integer frequency, MetricRegistry registry, DripReporterApi api)
	{
		final Sender sender = new Sender(host, port);

		final Supplier<ScheduledReporter> builder = () -> CollectdReporter.forRegistry(registry)
				.convertRatesTo(TimeUnit.SECONDS)
				.convertDurationsTo(TimeUnit.MILLISECONDS)
				.build(sender);
		final ScheduledReporter reporter = builder.get();

		reporter.start(frequency, TimeUnit.SECONDS);
		scheduledreporters.add(reporter);
		builders.put(reporter, builder);

		api.addDripHealthCheck(new DripHealthCheck(api.getClass(), "collectdReporter")
		{
			@Override
			protected Result check() throws Exception
			{
				if (sender.isConnected())
				{
					return Result.healthy();
				}

				else
				{
					try
					{
						// Connecting is only a probe; on success the sender is disconnected again
						// before reporting healthy.
						sender.connect();
					}

					catch (IOException e)
					{
						return Result.unhealthy("Could not connect to CollectD: " + e.getLocalizedMessage());
					}

					if (sender.isConnected())
					{
						sender.disconnect();
						return Result.healthy();
					}
				}

				return Result.unhealthy("Could not connect to CollectD");
			}
		});
	}

	/**
	 * Restarts every stored reporter with one shared period, replacing the frequency each was set
	 * up with. A reporter set up here is stopped and built anew on the same sender; one added with
	 * addReporter is started as it is.
	 */
	public static void start(Long period, TimeUnit unit)
	{

		for (int i = 0; i < scheduledreporters.size(); i++)
		{
			ScheduledReporter reporter = scheduledreporters.get(i);
			Supplier<ScheduledReporter> builder = builders.remove(reporter);
			if (builder != null)
			{
				reporter.stop();
				reporter = builder.get();
				builders.put(reporter, builder);
				scheduledreporters.set(i, reporter);
			}

			if (reporter != null)
			{
				reporter.start(period, unit);
			}
		}
	}
}
