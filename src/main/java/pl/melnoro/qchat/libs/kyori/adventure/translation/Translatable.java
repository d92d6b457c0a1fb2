/*
 * Exposes one non-null key that names an object's translation.
 */
package pl.melnoro.qchat.libs.kyori.adventure.translation;

import org.jetbrains.annotations.NotNull;

public interface Translatable {
   @NotNull
   String translationKey();
}
