// Stand-in server (not Bukkit API): part of the plain host that runs a plugin for qChat's tests and console.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Item meta: display name, lore and data container; player heads get a SkullMeta, books a BookMeta. */
public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private StandInDataContainer data = new StandInDataContainer();

    public static ItemMeta forType(Material type) {
        if (type == Material.PLAYER_HEAD) {
            return new Skull();
        }
        if (type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK) {
            return new Book();
        }
        // Every other material gets plain ItemMeta here, air included. A server gives many
        // materials (potions, banners, leather armour and more) their own meta interfaces, and
        // gives no meta for air.
        return new StandInItemMeta();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return hasLore() ? new ArrayList<>(lore) : null;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && data.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInItemMeta other && other.getClass() == getClass()
                && Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", data=" + data + "}";
    }

    public static class Skull extends StandInItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override
        public boolean hasOwner() {
            return owner != null;
        }

        @Override
        public OfflinePlayer getOwningPlayer() {
            return owner;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && owner == null;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && Objects.equals(ownerId(), ((Skull) obj).ownerId());
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Objects.hashCode(ownerId());
        }

        private Object ownerId() {
            return owner == null ? null : owner.getUniqueId();
        }
    }

    public static class Book extends StandInItemMeta implements BookMeta {
        private String title;
        private String author;
        private List<String> pages = new ArrayList<>();

        @Override
        public boolean setTitle(String title) {
            // A title of any length is kept here and true always returned. Bukkit limits a book
            // title to 32 characters and returns false for a longer one.
            this.title = title;
            return true;
        }

        @Override
        public void setAuthor(String author) {
            this.author = author;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && title == null && author == null && pages.isEmpty();
        }

        @Override
        public Book clone() {
            Book copy = (Book) super.clone();
            copy.pages = new ArrayList<>(pages);
            return copy;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && obj instanceof Book b && Objects.equals(title, b.title)
                    && Objects.equals(author, b.author) && pages.equals(b.pages);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), title, author, pages);
        }
    }
}
