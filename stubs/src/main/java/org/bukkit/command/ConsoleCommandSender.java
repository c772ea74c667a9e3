// Stand-in for the Paper API (not the real server): the server console, which holds every permission
// and prints what it is sent as plain text.
package org.bukkit.command;

import java.io.PrintStream;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class ConsoleCommandSender implements CommandSender {
    private final PrintStream out;

    public ConsoleCommandSender(PrintStream out) { this.out = out; }

    @Override public String getName() { return "CONSOLE"; }

    @Override public void sendMessage(Component message) {
        out.println(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override public boolean hasPermission(String permission) { return true; }
}
