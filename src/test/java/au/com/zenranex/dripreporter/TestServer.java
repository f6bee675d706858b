package au.com.zenranex.dripreporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;

/**
 * Runs DripReporter in the Bukkit stand-in, loaded from the test class path as the server loads a
 * plugin, and keeps what the console prints.
 */
class TestServer
{
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static
	{
		System.setOut(new PrintStream(printed, true));
	}

	final CraftServer server;

	TestServer(File folder, String... worlds) throws Exception
	{
		printed.reset();
		server = new CraftServer(folder, worlds);
		server.loadPlugin(getClass().getClassLoader());
	}

	/**
	 * Writes the bundled config.yml with monitoring on and the given path and value pairs, then
	 * starts the server on it with the worlds world (12 chunks) and end (3 chunks).
	 */
	static TestServer enabled(File folder, Object... settings) throws Exception
	{
		YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(TestServer.class.getResourceAsStream("/config.yml")));
		config.set("monitor.enabled", true);
		for (int i = 0; i < settings.length; i += 2)
		{
			config.set((String) settings[i], settings[i + 1]);
		}
		config.save(new File(folder, "plugins/DripReporter/config.yml"));
		return new TestServer(folder, "world:12", "end:3");
	}

	/**
	 * Runs a console line and gives what it printed.
	 */
	String console(String line)
	{
		printed.reset();
		server.command(line);
		return printed.toString();
	}

	/**
	 * What the console printed since the last console line or the last call, which it clears.
	 */
	String printed()
	{
		String text = printed.toString();
		printed.reset();
		return text;
	}
}
