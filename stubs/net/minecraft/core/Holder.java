// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    final class Reference<T> implements Holder<T> {
        private final T value;

        public Reference(T value) {
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }
    }
}
