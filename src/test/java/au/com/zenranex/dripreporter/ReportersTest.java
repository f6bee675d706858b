package au.com.zenranex.dripreporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Graphite over TCP and CollectD over UDP at once, each reporting to a receiver of the test's own
 * on this machine.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportersTest
{
	private static final BlockingQueue<String> graphiteLines = new LinkedBlockingQueue<>();
	private static final BlockingQueue<String> collectdPackets = new LinkedBlockingQueue<>();
	private static final ExecutorService receivers = Executors.newCachedThreadPool(task ->
	{
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});
	private static ServerSocket graphite;
	private static volatile Socket graphiteClient;
	private static TestServer server;

	@BeforeAll
	static void start(@TempDir File folder) throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		graphite = new ServerSocket(0, 50, loopback);
		DatagramSocket collectd = new DatagramSocket(0, loopback);
		receivers.submit(() ->
		{
			while (true)
			{
				graphiteClient = graphite.accept();
				BufferedReader reader = new BufferedReader(new InputStreamReader(graphiteClient.getInputStream(), StandardCharsets.UTF_8));
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					graphiteLines.add(line);
				}
			}
		});
		receivers.submit(() ->
		{
			while (true)
			{
				DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
				collectd.receive(packet);
				collectdPackets.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1));
			}
		});
		System.setProperty("server-name", "lobby");
		server = TestServer.enabled(folder, "monitor.reporters.graphite.enabled", true, "monitor.reporters.graphite.host", loopback.getHostAddress(),
				"monitor.reporters.graphite.port", graphite.getLocalPort(), "monitor.reporters.graphite.frequency", 2,
				"monitor.reporters.collectd.enabled", true, "monitor.reporters.collectd.host", loopback.getHostAddress(),
				"monitor.reporters.collectd.port", collectd.getLocalPort(), "monitor.reporters.collectd.frequency", 1);
	}

	@AfterAll
	static void stop()
	{
		server.server.stop();
	}

	/**
	 * Waits up to the given seconds for what the receiver got that holds chunkmonitor.world's
	 * count, skipping the rest; null when nothing came.
	 */
	private static String received(BlockingQueue<String> queue, int seconds) throws InterruptedException
	{
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		String item;
		do
		{
			item = queue.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
		}
		while (item != null && !item.contains("chunkmonitor.world.chunksloaded"));
		return item;
	}

	@Test
	@Order(1)
	void bothReportAtOnceOrEveryFrequencyAndAreHealthy() throws Exception
	{
		String first = received(graphiteLines, 1);
		assertTrue(first.startsWith("dripreporterbukkitlobby.chunkmonitor.world.chunksloaded 12 "));
		String next = received(graphiteLines, 4);
		assertTrue(Long.parseLong(next.split(" ")[2]) > Long.parseLong(first.split(" ")[2]));
		assertNotNull(received(collectdPackets, 3));

		String health = server.console("dripcore health");
		assertTrue(health.contains("dripreporter.scheduledReporters: OK"));
		assertTrue(health.contains("dripreporter.collectdReporter: OK"));
	}

	@Test
	@Order(2)
	void reporterStopStopsEveryReporterAndReporterStartRestartsThem() throws Exception
	{
		assertEquals("Reporter stopped\nReporter stopped\n", server.console("dripcore reporterstop"));
		Thread.sleep(500);
		graphiteLines.clear();
		collectdPackets.clear();
		assertNull(received(graphiteLines, 3));
		assertNull(received(collectdPackets, 1));

		for (int i = 0; i < 2; i++)
		{
			assertEquals("", server.console("dripcore reporterstart 1"));
			graphiteLines.clear();
			collectdPackets.clear();
			assertNotNull(received(graphiteLines, 3));
			assertNotNull(received(collectdPackets, 3));
		}
	}

	@Test
	@Order(3)
	void graphiteHealthFailsWithItsMessageWhenTheReceiverIsGone() throws Exception
	{
		graphite.close();
		graphiteClient.close();
		String health = "";
		for (int i = 0; i < 20 && !health.contains("dripreporter.scheduledReporters: FAIL"); i++)
		{
			Thread.sleep(500);
			health = server.console("dripcore health");
		}
		assertTrue(health.contains("dripreporter.scheduledReporters: FAIL\n     dripreporter.scheduledReporters:"), health);
		assertFalse(health.contains("dripreporter.scheduledReporters:null"));
	}
}
