// Stand-in of the Bukkit server (not Bukkit itself): a few kinds of entity, each with its interface.
package org.bukkit.entity;

public enum EntityType
{
	PLAYER(Player.class), ZOMBIE(Zombie.class), COW(Cow.class), ARROW(Arrow.class);

	private final Class<? extends Entity> entityClass;

	EntityType(Class<? extends Entity> entityClass)
	{
		this.entityClass = entityClass;
	}

	public Class<? extends Entity> getEntityClass()
	{
		return entityClass;
	}
}
