// Stand-in for the Paper API, not the real server: whoever types a command, the console or a player.
package org.bukkit.command;

public interface CommandSender {

    boolean hasPermission(String node);

    void sendMessage(String message);
}
