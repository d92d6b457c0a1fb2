// Stand-in server (not Bukkit API): part of the plain host that runs a plugin for qChat's tests and console.
package org.bukkit.standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online player. Everything the player receives is printed as "[Name] ..." and messages are kept
 * (getReceived). Created by StandInServer.join.
 */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final int entityId;
    private final InetSocketAddress address;
    private final boolean playedBefore;
    private final List<String> received = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest = new StandInInventory(this, 27, "Ender Chest");
    private final StandInInventory crafting = new StandInInventory(this, 5, "Crafting");
    private String displayName;
    private Location location;
    private InventoryView openView;
    private boolean closing;
    private ItemStack cursor;
    private double health = 20;
    private boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID uuid, int entityId, boolean playedBefore, Location spawn) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.entityId = entityId;
        this.playedBefore = playedBefore;
        this.displayName = name;
        this.location = spawn;
        this.address = new InetSocketAddress("127.0.0.1", 50000 + entityId);
    }

    /** Prints a line as seen by this player, without keeping it as a message. */
    public void show(String text) {
        for (String line : text.split("\n", -1)) {
            server.log("[" + name + "] " + line);
        }
    }

    // ---- harness -------------------------------------------------------------------------

    /** Every chat message this player received, oldest first. */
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

    /** Sounds played to this player: the Sound constant's name or the sound key. */
    public List<String> getSounds() {
        synchronized (sounds) {
            return new ArrayList<>(sounds);
        }
    }

    /** Boss bars this player now sees (visible, with the player added). */
    public List<BossBar> getVisibleBossBars() {
        List<BossBar> bars = new ArrayList<>();
        for (BossBar bar : server.getBossBars()) {
            if (bar.isVisible() && bar.getPlayers().contains(this)) {
                bars.add(bar);
            }
        }
        return bars;
    }

    public void addPermission(String permission) {
        setPermission(permission, true);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(Locale.ENGLISH), value);
    }

    public void removePermission(String permission) {
        permissions.remove(permission.toLowerCase(Locale.ENGLISH));
    }

    /** The open custom inventory's top, or null when only the player's own inventory is open. */
    public Inventory getOpenTopInventory() {
        return openView == null ? null : openView.getTopInventory();
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    /**
     * Clicks a raw slot of the open window (the top inventory first, then the player's own). Fires
     * InventoryClickEvent; unless cancelled, the click moves the item as the client would. Returns the event,
     * or null when no inventory is open.
     */
    public InventoryClickEvent click(int rawSlot, ClickType type) {
        InventoryView view = openView;
        if (view == null) {
            show("has no inventory open");
            return null;
        }
        if (rawSlot != InventoryView.OUTSIDE && (rawSlot < 0 || rawSlot >= view.countSlots())) {
            throw new IllegalArgumentException("No slot " + rawSlot + " in a window of " + view.countSlots() + " slots");
        }
        show("clicks slot " + rawSlot + " (" + type + ")");
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            show("  click cancelled");
        } else if (openView == view && rawSlot >= 0) {
            applyClick(view, rawSlot, type);
        }
        return event;
    }

    private void applyClick(InventoryView view, int rawSlot, ClickType type) {
        ItemStack item = view.getItem(rawSlot);
        ItemStack before = cursor;
        if (type.isShiftClick()) {
            if (item != null) {
                Inventory target = view.getInventory(rawSlot) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                ItemStack rest = target.addItem(item.clone()).get(0);
                view.setItem(rawSlot, rest);
                show("  moved " + StandInInventory.describe(item) + " to the " + (target == inventory ? "player's inventory" : "other inventory"));
            }
            return;
        }
        if (type == ClickType.LEFT || type == ClickType.RIGHT) {
            if (cursor == null && item != null) {
                ItemStack taken = item.clone();
                if (type == ClickType.RIGHT) {
                    taken.setAmount((item.getAmount() + 1) / 2);
                    ItemStack left = item.clone();
                    left.setAmount(item.getAmount() - taken.getAmount());
                    view.setItem(rawSlot, left.getAmount() > 0 ? left : null);
                } else {
                    view.setItem(rawSlot, null);
                }
                cursor = taken;
            } else if (cursor != null && (item == null || item.isSimilar(cursor))) {
                int have = item == null ? 0 : item.getAmount();
                int move = type == ClickType.RIGHT ? 1 : cursor.getAmount();
                move = Math.min(move, cursor.getMaxStackSize() - have);
                if (move > 0) {
                    ItemStack put = cursor.clone();
                    put.setAmount(have + move);
                    view.setItem(rawSlot, put);
                    cursor.setAmount(cursor.getAmount() - move);
                    if (cursor.getAmount() <= 0) {
                        cursor = null;
                    }
                }
            } else if (cursor != null) {
                ItemStack swap = item.clone();
                view.setItem(rawSlot, cursor);
                cursor = swap;
            }
        }
        if (cursor != before) {
            show("  cursor: " + (cursor == null ? "empty" : StandInInventory.describe(cursor)));
        }
    }

    /** Walks to a location: fires PlayerMoveEvent and moves unless it was cancelled. */
    public boolean moveTo(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            show("move cancelled");
            return false;
        }
        location = event.getTo().clone();
        show("moved to " + where(location));
        return true;
    }

    private static String where(Location l) {
        return (l.getWorld() == null ? "?" : l.getWorld().getName()) + " " + l.getX() + " " + l.getY() + " " + l.getZ();
    }

    void quittingInventory() {
        if (openView != null) {
            closeInventory();
        }
    }

    void quitting() {
        online = false;
    }

    // ---- CommandSender / Permissible -----------------------------------------------------

    @Override
    public void sendMessage(String message) {
        if (message == null || !online) {
            return;
        }
        synchronized (received) {
            received.add(message);
        }
        show(message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isPermissionSet(String permission) {
        return server.isPermissionSet(isOp(), permissions, permission);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(isOp(), permissions, permission);
    }

    @Override
    public boolean isOp() {
        return server.isOp(uuid);
    }

    public void setOp(boolean value) {
        server.setOp(uuid, value);
    }

    // ---- Entity ----------------------------------------------------------------------------

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location target) {
        if (target == null || target.getWorld() == null) {
            throw new IllegalArgumentException("location and its world cannot be null");
        }
        // No PlayerTeleportEvent is fired and true is always returned. On a server that event is
        // fired first, and teleport returns false when a listener cancels it.
        location = target.clone();
        show("teleported to " + where(location));
        return true;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public void setCustomName(String name) {
        // a player's name tag is not drawn here
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        }
        // Health is only stored: setting it to 0 does not kill the player here, unlike on a
        // server.
        this.health = health;
    }

    @Override
    public double getMaxHealth() {
        // Fixed at 20 here. A server returns the player's max health attribute, which is 20 by
        // default and can be changed.
        return 20;
    }

    // ---- HumanEntity -----------------------------------------------------------------------

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    /** Closes what was open (InventoryCloseEvent), then prints the title and every filled slot. */
    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired, so no listener can cancel the opening and a view is
        // always returned. A server fires that event and returns null when it is cancelled.
        if (openView != null && !closing) {
            closeInventory();
        }
        String title = top instanceof StandInInventory s ? s.getTitle() : "Chest";
        InventoryView view = new InventoryView(top, inventory, this, title);
        openView = view;
        show("opened inventory \"" + title + "\" (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                show("  slot " + slot + ": " + StandInInventory.describe(item));
            }
        }
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null || closing) {
            return;
        }
        show("closed inventory \"" + view.getTitle() + "\"");
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
        }
        if (openView == view) {
            openView = null;
        }
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
    }

    /** The open window, or the player's own inventory view ("Crafting") when none is open. */
    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(crafting, inventory, this, "Crafting");
    }

    // ---- OfflinePlayer -----------------------------------------------------------------

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    /** False during the whole first session, as on a server (the player's data is written when they leave). */
    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    // ---- Player -------------------------------------------------------------------------

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? this.name : name;
    }

    @Override
    public InetSocketAddress getAddress() {
        return online ? address : null;
    }

    @Override
    public void kickPlayer(String message) {
        if (online) {
            server.kick(this, message == null ? "" : message);
        }
    }

    @Override
    public boolean performCommand(String command) {
        return server.runCommand(this, command);
    }

    /** Says a line as if typed: a '/' line is a command (PlayerCommandPreprocessEvent first), else chat. */
    @Override
    public void chat(String message) {
        server.chat(this, message);
    }

    @Override
    public String getLocale() {
        // Always en_us here. A server returns the locale the player's client reported.
        return "en_us";
    }

    /**
     * Every playSound overload ends here and drops its location, so the sound is only printed and
     * recorded. A server plays it to the client at that location.
     */
    private void sound(String sound, SoundCategory category, float volume, float pitch) {
        synchronized (sounds) {
            sounds.add(sound);
        }
        show("[sound] " + sound + (category == null ? "" : " " + category) + " " + volume + " " + pitch);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sound(sound.name(), null, volume, pitch);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        sound(sound, null, volume, pitch);
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        sound(sound, category, volume, pitch);
    }

    @Override
    public void stopSound(String sound) {
        show("[sound] stop " + sound);
    }

    @Override
    public void stopSound(String sound, SoundCategory category) {
        show("[sound] stop " + sound + " " + category);
    }

    @Override
    public void stopAllSounds() {
        show("[sound] stop all");
    }

    @Override
    public void setPlayerListHeader(String header) {
        show("[tab list header] " + header);
    }

    @Override
    public void setPlayerListFooter(String footer) {
        show("[tab list footer] " + footer);
    }

    @Override
    public void setPlayerListHeaderFooter(String header, String footer) {
        setPlayerListHeader(header);
        setPlayerListFooter(footer);
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
