// Stand-in of the Bukkit server (not Bukkit itself): one loaded chunk of a world.
package org.bukkit;

public class Chunk
{
}
