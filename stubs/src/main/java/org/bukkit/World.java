// Stand-in of the Bukkit server (not Bukkit itself): a world with its loaded chunks and its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World
{
	private final String name;
	private final UUID uid = UUID.randomUUID();
	private final Chunk[] chunks;
	private final List<Entity> entities = new ArrayList<>();

	public World(String name, int chunks)
	{
		this.name = name;
		this.chunks = new Chunk[chunks];
		for (int i = 0; i < chunks; i++)
		{
			this.chunks[i] = new Chunk();
		}
	}

	public String getName()
	{
		return name;
	}

	public UUID getUID()
	{
		return uid;
	}

	public Chunk[] getLoadedChunks()
	{
		return chunks.clone();
	}

	/**
	 * The live list: the server adds and removes what spawns, joins and quits here.
	 */
	public List<Entity> getEntities()
	{
		return entities;
	}

	public List<Player> getPlayers()
	{
		List<Player> players = new ArrayList<>();
		for (Entity entity : entities)
		{
			if (entity instanceof Player)
			{
				players.add((Player) entity);
			}
		}
		return players;
	}
}
