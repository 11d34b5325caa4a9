/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.StringReader), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier;

/**
 * A cursor over the typed command line.
 */
public class StringReader {

    private final String string;
    private int cursor;

    /**
     * Creates a reader at the start of the input.
     *
     * @param string the command line
     */
    public StringReader(String string) {
        this.string = string;
    }

    /** @return the whole input */
    public String getString() {
        return string;
    }

    /** @return the current position */
    public int getCursor() {
        return cursor;
    }

    /** @param cursor the new position */
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** @return the input from the cursor on */
    public String getRemaining() {
        return string.substring(cursor);
    }

    /** @return whether a character is left */
    public boolean canRead() {
        return canRead(1);
    }

    /**
     * @param length the number of characters wanted
     * @return whether that many characters are left
     */
    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    /** @return the character at the cursor */
    public char peek() {
        return string.charAt(cursor);
    }

    /** Moves past one character. */
    public void skip() {
        cursor++;
    }

    /** @return the text up to the next space (or the end), the cursor moved past it */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            skip();
        }
        return string.substring(start, cursor);
    }
}
