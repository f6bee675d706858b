package au.com.zenranex.dripreporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest
{
	private static final String USAGE = "/dripcore [report|health|enable|reporterstop|reporterstart [seconds]]";

	private static TestServer server;

	@BeforeAll
	static void start(@TempDir File folder) throws Exception
	{
		server = TestServer.enabled(folder);
	}

	@AfterAll
	static void stop()
	{
		server.server.stop();
	}

	@Test
	void dripcoreAloneReportsHealthChecksThenMetrics()
	{
		String report = server.console("dripcore");
		assertTrue(report.indexOf("dripreporter.chunkmonitor: OK") < report.indexOf("Registered Metrics"));
		assertTrue(report.indexOf("Registered Metrics") < report.indexOf("chunkmonitor.world.chunksloaded: 12"));
	}

	@Test
	void healthShowsOnlyTheHealthChecks()
	{
		String health = server.console("dripcore health");
		assertTrue(health.contains("dripreporter.chunkmonitor: OK"));
		assertFalse(health.contains("Registered Metrics"));
	}

	@Test
	void aPlayerWithoutPermissionAndAnUnknownSubcommandGetTheUsage()
	{
		server.console("join alex world");
		assertEquals("[alex] You have no permission for that command\n[alex] " + USAGE + "\n", server.console("as alex dripcore report"));
		assertEquals(USAGE + "\n", server.console("dripcore nonsense"));
	}

	@Test
	void tabCompletionFiltersBySubcommandStart()
	{
		assertEquals("report, reporterstop, reporterstart\n", server.console("tab dripcore rep"));
		assertEquals("report, reporterstop, reporterstart, enable, health\n", server.console("tab dripcore"));
	}
}
