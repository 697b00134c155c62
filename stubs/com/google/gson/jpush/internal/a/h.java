/*
 * Stand-in for the tree reader of JPush's embedded JSON library (the JPush SDK is not served): a
 * reader over the members of an object, standing at the first one's name.
 */
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.b.a;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class h extends a {
    /** What is left to read, the next on top: a member (a name and its value), or a value. */
    private final Deque<Object> stack = new ArrayDeque<Object>();

    /**
     * Takes a Map, not a tree element, and starts at the first name, where Gson's tree reader
     * starts before BEGIN_OBJECT.
     */
    public h(Map<String, ?> object) {
        super("");
        List<Map.Entry<String, ?>> members = new ArrayList<Map.Entry<String, ?>>(object.entrySet());
        for (int k = members.size() - 1; k >= 0; k--) {
            stack.push(members.get(k));
        }
    }

    /** Turns the name that the reader stands at into a value, read before the member's own value. */
    public void o() {
        if (!(stack.peek() instanceof Map.Entry)) {
            throw new IllegalStateException("Expected NAME but was " + f());
        }
        Map.Entry<?, ?> member = (Map.Entry<?, ?>) stack.pop();
        stack.push(member.getValue());
        stack.push(member.getKey());
    }

    @Override
    public String f() {
        Object next = stack.peek();
        if (next == null) {
            return "END_DOCUMENT";
        }
        return next instanceof Map.Entry ? "NAME" : "STRING";
    }
}
