/*
 * Base class that keeps a listener list, which subclasses fill, prune and notify in the order
 * listeners were added.
 */
package pl.melnoro.qchat.libs.kyori.adventure.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public abstract class Listenable<L> {
   /**
    * Being copy-on-write, iteration in forEachListener walks a snapshot, so a listener may add or
    * remove listeners while being notified without a ConcurrentModificationException.
    */
   private final List<L> listeners = new CopyOnWriteArrayList<>();

   protected final void forEachListener(@NotNull final Consumer<L> consumer) {
      for (L listener : this.listeners) {
         consumer.accept(listener);
      }
   }

   protected final void addListener0(@NotNull final L listener) {
      this.listeners.add(listener);
   }

   protected final void removeListener0(@NotNull final L listener) {
      this.listeners.remove(listener);
   }
}
