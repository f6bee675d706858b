package au.com.zenranex.dripreporter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Graphite over UDP and the uncaught exception handler, until the server stops the plugin.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StopTest
{
	private static DatagramSocket graphite;
	private static TestServer server;

	@BeforeAll
	static void start(@TempDir File folder) throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		graphite = new DatagramSocket(0, loopback);
		System.setProperty("server-name", "hub");
		server = TestServer.enabled(folder, "monitor.reporters.graphite.enabled", true, "monitor.reporters.graphite.useUDP", true,
				"monitor.reporters.graphite.host", loopback.getHostAddress(), "monitor.reporters.graphite.port", graphite.getLocalPort(),
				"monitor.reporters.graphite.frequency", 1);
	}

	/**
	 * The next Graphite datagram within the given milliseconds, or null.
	 */
	private static String graphiteDatagram(int millis) throws Exception
	{
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		graphite.setSoTimeout(millis);
		try
		{
			graphite.receive(packet);
			return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
		}
		catch (SocketTimeoutException e)
		{
			return null;
		}
	}

	private static void throwInAThread() throws InterruptedException
	{
		Thread thread = new Thread(() ->
		{
			throw new IllegalStateException("thrown by the test");
		});
		thread.start();
		thread.join();
	}

	@Test
	@Order(1)
	void graphiteSendsOverUdpWithTheServersPrefix() throws Exception
	{
		String datagram;
		do
		{
			datagram = graphiteDatagram(1500);
		}
		while (datagram != null && !datagram.contains("chunkmonitor.world.chunksloaded"));
		assertTrue(datagram.startsWith("dripreporterbukkithub.chunkmonitor.world.chunksloaded 12 "), datagram);
	}

	@Test
	@Order(2)
	void uncaughtExceptionsAreMarkedAndPrinted() throws Exception
	{
		throwInAThread();
		assertTrue(server.printed().contains("[WARNING] Uncaught Exception:java.lang.IllegalStateException"));
		assertTrue(server.console("dripcore report").contains("au.com.zenranex.dripreporter.DripReporter.uncaught: count=1 "));
	}

	@Test
	@Order(3)
	void stopStopsTheReportersEmptiesTheRegistriesAndPutsBackAPlainHandler() throws Exception
	{
		server.server.stop();
		assertTrue(DripReporter.instance.getRegistry().getNames().isEmpty());
		assertTrue(DripReporter.instance.getHealthRegistry().getNames().isEmpty());
		while (graphiteDatagram(100) != null)
		{
		}
		assertNull(graphiteDatagram(2500));

		throwInAThread();
		assertFalse(server.printed().contains("Uncaught Exception"));
	}
}
