// Stand-in server (not Bukkit API): part of the plain host that runs a plugin for qChat's tests and console.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.command.ConsoleCommandSender;

/** The server console: an operator; what it receives is printed as "[CONSOLE] message" and kept. */
public class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final List<String> received = new ArrayList<>();

    public StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        synchronized (received) {
            received.add(message);
        }
        for (String line : message.split("\n", -1)) {
            server.log("[CONSOLE] " + line);
        }
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    /** Every message this sender received, oldest first. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.isPermissionSet(true, Map.of(), name);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.hasPermission(true, Map.of(), name);
    }

    @Override
    public boolean isOp() {
        return true;
    }

}
