package au.com.zenranex.dripreporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.Gauge;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitorsTest
{
	private static TestServer server;

	@BeforeAll
	static void start(@TempDir File folder) throws Exception
	{
		server = TestServer.enabled(folder, "monitor.monitors.tps.interval", 20, "monitor.monitors.entities.cachetime", 1,
				"monitor.monitors.entities.fullbreakdown", true, "monitor.monitors.entities.worlds", Arrays.asList("world", "nether", "nether2"));
	}

	@AfterAll
	static void stop()
	{
		server.server.stop();
	}

	private static double value(String report, String name)
	{
		int start = report.indexOf(name + ": ") + name.length() + 2;
		return Double.parseDouble(report.substring(start, report.indexOf('\n', start)));
	}

	@Test
	void tpsIsMeasuredAndTheServersRecentTpsIsRead() throws Exception
	{
		Thread.sleep(3500);
		String report = server.console("dripcore report");
		assertTrue(value(report, "tpsmonitor.tps.current") > 15 && value(report, "tpsmonitor.tps.current") <= 20.5);
		assertTrue(value(report, "tpsmonitor.tps.average") > 15 && value(report, "tpsmonitor.tps.average") <= 20);

		double[] nms = server.server.call(() ->
		{
			System.arraycopy(new double[]{12.5, 13.5, 14.5}, 0, server.server.recentTps, 0, 3);
			Map<String, Gauge> gauges = DripReporter.instance.getRegistry().getGauges();
			return new double[]{(Double) gauges.get("tpsmonitor.tps.nms").getValue(), (Double) gauges.get("tpsmonitor.tps.nms5m").getValue(), (Double) gauges.get("tpsmonitor.tps.nms15m").getValue()};
		});
		assertArrayEquals(new double[]{12.5, 13.5, 14.5}, nms);
	}

	@Test
	void entitiesAreCountedInTheListedWorldsAsTheyComeAndGo() throws Exception
	{
		server.console("spawn world zombie 3");
		server.console("spawn world cow 2");
		server.console("spawn world arrow");
		server.console("join steve world");
		server.console("spawn end zombie");
		server.console("world load nether");
		server.console("spawn nether cow");
		server.console("world load nether2");
		Thread.sleep(1200);
		String report = server.console("dripcore report");
		for (String count : new String[]{"world.totalentities: 7", "world.livingentities: 6", "world.playerentities: 1", "world.entities.ZOMBIE: 3",
				"world.entities.COW: 2", "world.entities.ARROW: 1", "world.entities.PLAYER: 1", "nether.totalentities: 1"})
		{
			assertTrue(report.contains("entitymonitor." + count), count);
		}
		assertFalse(report.contains("entitymonitor.end."));

		server.console("world unload nether");
		report = server.console("dripcore report");
		assertFalse(report.contains("entitymonitor.nether."));
		assertTrue(report.contains("entitymonitor.nether2.totalentities: 0"));
		assertTrue(report.contains("dripreporter.entitymonitor: OK"));
	}

	@Test
	void loadedChunksAreCountedPerWorldAsWorldsComeAndGo()
	{
		server.console("world load mine 5");
		String report = server.console("dripcore report");
		assertTrue(report.contains("chunkmonitor.world.chunksloaded: 12"));
		assertTrue(report.contains("chunkmonitor.end.chunksloaded: 3"));
		assertTrue(report.contains("chunkmonitor.mine.chunksloaded: 5"));

		server.console("world unload mine");
		report = server.console("dripcore report");
		assertFalse(report.contains("chunkmonitor.mine."));
		assertTrue(report.contains("dripreporter.chunkmonitor: OK"));
	}

	@Test
	void jvmGaugesAreListed()
	{
		String report = server.console("dripcore report");
		for (String prefix : new String[]{"jvmattributes.", "memoryusagemetrics.", "Threadmetrics.", "garbagecollectormetrics.", "classloadmetrics."})
		{
			assertTrue(report.contains("\n" + prefix), prefix);
		}
	}

	@Test
	void playerQuitsAreCounted()
	{
		server.console("join bob world");
		server.console("quit bob");
		assertTrue(server.console("dripcore report").contains("dripreporter.event.quit: count=1 "));
	}
}
