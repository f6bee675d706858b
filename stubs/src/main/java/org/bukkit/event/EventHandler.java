// Stand-in of the Bukkit server (not Bukkit itself): marks a listener method that receives its parameter's events.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler
{
	EventPriority priority() default EventPriority.NORMAL;

	/**
	 * None of the stand-in's events can be cancelled, so this changes nothing here.
	 */
	boolean ignoreCancelled() default false;
}
