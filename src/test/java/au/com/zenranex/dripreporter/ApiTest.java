package au.com.zenranex.dripreporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.zenranex.dripcore.MetricCore;
import au.com.zenranex.dripcore.reporters.Reporters;
import au.com.zenranex.dripreporter.reporters.BukkitSenderReporter;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Another plugin's use of the API, and the core's own registration calls and reporters.
 */
class ApiTest
{
	private static DripHealthCheck check(String name)
	{
		return new DripHealthCheck(ApiTest.class, name)
		{
			@Override
			protected Result check()
			{
				return Result.healthy();
			}
		};
	}

	@Test
	void theApiAndTheCoreRegisterUnderTheirNames(@TempDir File folder) throws Exception
	{
		TestServer server = TestServer.enabled(folder);
		DripReporterApi api = DripReporter.instance;
		assertTrue(api.isEnabled());
		DripMeter meter = api.addMeter(ApiTest.class, "a", "b");
		assertSame(meter, api.getRegistry().getMeters().get("apitest.a.b"));
		server.printed();
		assertNotNull(api.addMeter(ApiTest.class, "a", "b"));
		assertTrue(server.printed().contains("[WARNING] [DripReporter] Attempt to register metric failed"));
		api.addGauge(ApiTest.class, (Gauge<Integer>) () -> 42, "answer");
		assertEquals(42, api.getRegistry().getGauges().get("apitest.answer").getValue());
		assertThrows(IllegalArgumentException.class, () -> api.addGauge(ApiTest.class, (Gauge<Integer>) () -> 43, "answer"));
		DripMetricSet set = new DripMetricSet(ApiTest.class);
		set.addMetric(new Counter(), "hits");
		api.addDripMetricSet(ApiTest.class, set);
		assertTrue(api.getRegistry().getCounters().containsKey("ApiTest.ApiTest.hits"));
		api.addDripHealthCheck(check("alive"));
		assertTrue(server.console("dripcore health").contains("apitest.alive: OK"));

		MetricCore core = new MetricCore(DripReporter.instance.getLogger());
		assertSame(core.addMeter(ApiTest.class, "core"), MetricCore.getRegistry().getMeters().get("apitest.core"));
		core.addGauge(ApiTest.class, (Gauge<Integer>) () -> 7, "seven");
		core.addDripMetricSet(ApiTest.class, set);
		core.addDripHealthCheck(check("core"));
		assertTrue(MetricCore.getHealthRegistry().getNames().contains("apitest.core"));
		assertTrue(core.removeMetric("apitest.seven"));
		assertEquals(2, MetricCore.getRegistry().getNames().size());

		Reporters.addReporter(BukkitSenderReporter.forRegistry(MetricCore.getRegistry(), server.server.console).build());
		server.printed();
		Reporters.start(1L, TimeUnit.SECONDS);
		Thread.sleep(1500);
		assertTrue(server.printed().contains("apitest.core: count=0 "));
		Reporters.shutdown();
		Thread.sleep(1500);
		assertFalse(server.printed().contains("apitest.core"));
		server.server.stop();
	}
}
