/* Stand-in for Minecraft's net.minecraft.network.chat.Component, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.network.chat;

/**
 * A piece of chat text. The stand-in only knows plain text.
 */
public interface Component {

    /** @return the plain text */
    String getString();

    /**
     * @param text the text
     * @return a component of that plain text
     */
    static Component literal(String text) {
        return new Literal(text);
    }

    /**
     * A component of plain text.
     */
    final class Literal implements Component {

        private final String text;

        private Literal(String text) {
            this.text = text;
        }

        @Override
        public String getString() {
            return text;
        }

        @Override
        public boolean equals(Object other) {
            return (other instanceof Literal) && ((Literal) other).text.equals(text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }

        @Override
        public String toString() {
            return "literal{" + text + "}";
        }
    }
}
