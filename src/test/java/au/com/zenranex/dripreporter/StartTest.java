package au.com.zenranex.dripreporter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest
{
	@Test
	void firstStartWritesConfigAndARestartWithMonitoringOnReports(@TempDir File folder) throws Exception
	{
		File file = new File(folder, "plugins/DripReporter/config.yml");
		TestServer first = new TestServer(folder);
		assertTrue(first.printed().contains("defaults to disabled"));
		assertFalse(YamlConfiguration.loadConfiguration(file).getBoolean("monitor.enabled", true));
		assertTrue(first.console("dripcore report").contains("DripReporter does not appear to be enabled..."));
		first.server.stop();

		YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
		config.set("monitor.enabled", true);
		config.save(file);
		TestServer second = new TestServer(folder, "world:12");
		assertTrue(second.printed().contains("Config Updated"));
		String report = second.console("dripcore report");
		assertTrue(report.indexOf("Health Checks") < report.indexOf("Registered Metrics"));
		assertTrue(report.contains("dripreporter.chunkmonitor: OK"));
		assertTrue(report.contains("dripreporter.entitymonitor: "));
		assertTrue(report.contains("tpsmonitor.tps.current: "));
		assertTrue(report.contains("entitymonitor.world.totalentities: 0"));
		assertTrue(report.contains("chunkmonitor.world.chunksloaded: 12"));
		second.server.stop();
	}

	@Test
	void enableSwitchesMonitoringOnFromTheConsole(@TempDir File folder) throws Exception
	{
		TestServer server = new TestServer(folder);
		assertTrue(server.console("dripcore health").contains("DripReporter does not appear to be enabled..."));
		assertTrue(server.console("dripcore enable").contains("Processed startup"));
		assertTrue(YamlConfiguration.loadConfiguration(new File(folder, "plugins/DripReporter/config.yml")).getBoolean("monitor.enabled"));
		assertTrue(server.console("dripcore health").contains("dripreporter.chunkmonitor: OK"));
		server.server.stop();
	}
}
