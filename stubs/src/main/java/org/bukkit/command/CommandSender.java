/* Stand-in for the Paper API: anyone who can run a command and receive messages. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String node);
}
