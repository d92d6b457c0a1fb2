/*
 * Declares a map keyed by Class objects whose keys are limited to subtypes of C. Lookups and
 * membership tests take such a class. The with and without methods return a map that the caller
 * must use, as their @CheckReturnValue marks. A Builder assembles instances from puts, removes and
 * copies of another map, plus a strict flag, before build is called.
 */
package pl.melnoro.qchat.libs.kyori.adventure.util;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.melnoro.qchat.libs.kyori.adventure.builder.AbstractBuilder;

public interface InheritanceAwareMap<C, V> {
   @NotNull
   static <K, E> InheritanceAwareMap<K, E> empty() {
      // The one shared EMPTY instance is handed out for every pair of type arguments.
      return InheritanceAwareMapImpl.EMPTY;
   }

   static <K, E> @NotNull Builder<K, E> builder() {
      return new InheritanceAwareMapImpl.BuilderImpl<>();
   }

   static <K, E> @NotNull Builder<K, E> builder(final InheritanceAwareMap<? extends K, ? extends E> existing) {
      // Starts a fresh builder and seeds it with every entry of existing through putAll, so later
      // puts and removes change only the copy.
      return new InheritanceAwareMapImpl.BuilderImpl<K, E>().putAll(existing);
   }

   boolean containsKey(@NotNull final Class<? extends C> key);

   @Nullable
   V get(@NotNull final Class<? extends C> key);

   /**
    * The result is the map to keep; code that ignores it and keeps using the receiver gets no
    * guarantee that the entry was added.
    */
   @CheckReturnValue
   @NotNull
   InheritanceAwareMap<C, V> with(@NotNull final Class<? extends C> key, @NotNull final V value);

   @CheckReturnValue
   @NotNull
   InheritanceAwareMap<C, V> without(@NotNull final Class<? extends C> key);

   public interface Builder<C, V> extends AbstractBuilder<InheritanceAwareMap<C, V>> {
      @NotNull
      Builder<C, V> strict(final boolean strict);

      @NotNull
      Builder<C, V> put(@NotNull final Class<? extends C> key, @NotNull final V value);

      @NotNull
      Builder<C, V> remove(@NotNull final Class<? extends C> key);

      @NotNull
      Builder<C, V> putAll(@NotNull final InheritanceAwareMap<? extends C, ? extends V> map);
   }
}
