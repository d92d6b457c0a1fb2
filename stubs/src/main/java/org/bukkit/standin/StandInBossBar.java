// Stand-in server (not Bukkit API): part of the plain host that runs a plugin for qChat's tests and console.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** Prints "[Name] [bossbar] title" when a player starts to see the bar or its title changes, and a line when it goes. */
public class StandInBossBar implements BossBar {
    private final List<Player> players = new ArrayList<>();
    private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    public StandInBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title == null ? "" : title;
        this.color = color;
        this.style = style;
        this.flags.addAll(List.of(flags));
    }

    private void shown(Player player) {
        show(player, "[bossbar] " + title);
    }

    private void hidden(Player player) {
        show(player, "[bossbar] removed: " + title);
    }

    private static void show(Player player, String text) {
        if (player instanceof StandInPlayer standIn) {
            standIn.show(text);
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        String next = title == null ? "" : title;
        boolean changed = !next.equals(this.title);
        this.title = next;
        if (changed && visible) {
            players.forEach(this::shown);
        }
    }

    @Override
    public BarColor getColor() { return color; }

    /**
     * Colour and style are only stored here, with no line printed. A server also updates the bar
     * for every player who sees it.
     */
    @Override
    public void setColor(BarColor color) { this.color = color; }

    @Override
    public BarStyle getStyle() { return style; }

    @Override
    public void setStyle(BarStyle style) { this.style = style; }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            players.forEach(visible ? this::shown : this::hidden);
        }
    }

    @Override
    public void addFlag(BarFlag flag) { flags.add(flag); }

    @Override
    public void removeFlag(BarFlag flag) { flags.remove(flag); }

    @Override
    public boolean hasFlag(BarFlag flag) { return flags.contains(flag); }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            if (visible) {
                shown(player);
            }
        }
    }

    @Override
    public void removePlayer(Player player) {
        if (players.remove(player) && visible) {
            hidden(player);
        }
    }

    @Override
    public void removeAll() {
        for (Player player : new ArrayList<>(players)) {
            removePlayer(player);
        }
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    /** Drops a player who left, without a line. */
    void forget(Player player) {
        players.remove(player);
    }
}
