/*
 * Defines a visitor that turns an examinable object, a named stream of properties, or any single
 * primitive, array, string or object value into a result of type R. One overload exists per
 * primitive type and per primitive array type.
 */
package pl.melnoro.qchat.libs.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Examiner<R> {
   /**
    * Splits an Examinable into its name and property stream and delegates to the two-argument
    * overload, so implementations handle whole objects in that one place.
    */
   @NotNull
   default R examine(@NotNull final Examinable examinable) {
      return this.examine(examinable.examinableName(), examinable.examinableProperties());
   }

   @NotNull
   R examine(@NotNull final String name, @NotNull final Stream<? extends ExaminableProperty> properties);

   @NotNull
   R examine(@Nullable final Object value);

   @NotNull
   R examine(final boolean value);

   /**
    * The array overloads, like the Object and String ones, accept null, so every implementation
    * must return a non-null result for a null argument too.
    */
   @NotNull
   R examine(final boolean @Nullable [] values);

   @NotNull
   R examine(final byte value);

   @NotNull
   R examine(final byte @Nullable [] values);

   @NotNull
   R examine(final char value);

   @NotNull
   R examine(final char @Nullable [] values);

   @NotNull
   R examine(final double value);

   @NotNull
   R examine(final double @Nullable [] values);

   @NotNull
   R examine(final float value);

   @NotNull
   R examine(final float @Nullable [] values);

   @NotNull
   R examine(final int value);

   @NotNull
   R examine(final int @Nullable [] values);

   @NotNull
   R examine(final long value);

   @NotNull
   R examine(final long @Nullable [] values);

   @NotNull
   R examine(final short value);

   @NotNull
   R examine(final short @Nullable [] values);

   @NotNull
   R examine(@Nullable final String value);
}
