/*
 * Functional interface that maps two int arguments to one result.
 */
package pl.melnoro.qchat.libs.kyori.adventure.util;

@FunctionalInterface
public interface IntFunction2<R> {
   R apply(final int first, final int second);
}
