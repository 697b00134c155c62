/*
 * Stand-in for the JSON reader of JPush's embedded JSON library (the JPush SDK is not served): a
 * reader over its text with the members that com.google.gson.jpush.b.b uses. It peeks one token:
 * brackets, a string in single or double quotes, or an unquoted literal, each a name when a colon
 * follows it.
 */
package com.google.gson.jpush.b;

import com.google.gson.jpush.internal.u;

public class a {
    static {
        u.INSTANCE = new b();
    }

    private static final int BEGIN_OBJECT = 1;
    private static final int END_OBJECT = 2;
    private static final int BEGIN_ARRAY = 3;
    private static final int END_ARRAY = 4;
    private static final int SINGLE_QUOTED = 8;
    private static final int DOUBLE_QUOTED = 9;
    private static final int UNQUOTED = 10;
    private static final int SINGLE_QUOTED_NAME = 12;
    private static final int DOUBLE_QUOTED_NAME = 13;
    private static final int UNQUOTED_NAME = 14;
    private static final int END_DOCUMENT = 17;

    private final String text;
    /** Where the next token starts, once peeked. */
    private int position;
    /** The kind of the token peeked, 0 for none. */
    public int i;

    public a(String text) {
        this.text = text;
    }

    /** Peeks the next token and returns its kind. */
    public static int access$4900(a reader) {
        reader.i = reader.peek();
        return reader.i;
    }

    /** The line of the next token, from 1. */
    public static int access$5000(a reader) {
        return reader.lineAndColumn()[0];
    }

    /** The next token. */
    public String f() {
        // Only the kind of token is reported, and unquoted or single-quoted text is always
        // accepted, where Gson's reader rejects it unless set lenient.
        switch (i != 0 ? i : access$4900(this)) {
            case BEGIN_OBJECT: return "BEGIN_OBJECT";
            case END_OBJECT: return "END_OBJECT";
            case BEGIN_ARRAY: return "BEGIN_ARRAY";
            case END_ARRAY: return "END_ARRAY";
            case SINGLE_QUOTED_NAME:
            case DOUBLE_QUOTED_NAME:
            case UNQUOTED_NAME: return "NAME";
            case END_DOCUMENT: return "END_DOCUMENT";
            // Numbers, true, false and null also come out as STRING, where Gson's reader tells
            // NUMBER, BOOLEAN and NULL apart.
            default: return "STRING";
        }
    }

    /** The column of the next token, from 1. */
    public int u() {
        return lineAndColumn()[1];
    }

    /** The path of the next token: the reader stands at the top of its document. */
    public String q() {
        // Always "$" in this stub, where Gson's reader tracks the path as tokens are read.
        return "$";
    }

    /**
     * Nothing in this reader consumes a token, so position never moves past the first one.
     */
    private int peek() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        if (position == text.length()) {
            return END_DOCUMENT;
        }
        char c = text.charAt(position);
        switch (c) {
            case '{': return BEGIN_OBJECT;
            case '}': return END_OBJECT;
            case '[': return BEGIN_ARRAY;
            case ']': return END_ARRAY;
            case '\'': return colonAfter(text.indexOf(c, position + 1) + 1) ? SINGLE_QUOTED_NAME : SINGLE_QUOTED;
            case '"': return colonAfter(text.indexOf(c, position + 1) + 1) ? DOUBLE_QUOTED_NAME : DOUBLE_QUOTED;
            default:
                int end = position;
                while (end < text.length() && ",:{}[] \t\r\n".indexOf(text.charAt(end)) < 0) {
                    end++;
                }
                return colonAfter(end) ? UNQUOTED_NAME : UNQUOTED;
        }
    }

    /** Whether a colon follows the token that ends before end (0 for an unterminated string). */
    private boolean colonAfter(int end) {
        if (end == 0) {
            return false;
        }
        while (end < text.length() && Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        return end < text.length() && text.charAt(end) == ':';
    }

    private int[] lineAndColumn() {
        int line = 1;
        int lineStart = 0;
        for (int k = 0; k < position; k++) {
            if (text.charAt(k) == '\n') {
                line++;
                lineStart = k + 1;
            }
        }
        return new int[] {line, position - lineStart + 1};
    }
}
