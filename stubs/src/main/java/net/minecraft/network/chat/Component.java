// Stand-in for Minecraft's chat Component: a piece of text, literal or translated from the en_us language files.
package net.minecraft.network.chat;

public interface Component {
    /** The text as shown, with translations resolved and appended parts joined. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
