// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.inventory.meta;


public interface BookMeta extends ItemMeta {
    boolean setTitle(String title);
    void setAuthor(String author);
    @Override
    BookMeta clone();
}
