/*
 * Implements method a for its parameter. A target of type h is passed to its o method. Otherwise
 * the int field i, or the result of access$4900 when i is zero, selects a case: 12, 13 and 14
 * store 8, 9 and 10 back into i, and any other value throws IllegalStateException. The exception
 * message joins four static fragments with values from the target's f, access$5000, u and q. The
 * fragments are built once, in the static initializer, by XOR with a five-step repeating key.
 */
package com.google.gson.jpush.b;

import com.google.gson.jpush.internal.a.h;
import com.google.gson.jpush.internal.u;

final class b extends u {
    private static final String[] MESSAGES;

    @Override
    public final void a(a target) {
        if (target instanceof h) {
            ((h) target).o();
        } else {
            // A nonzero i is used as it is, so access$4900 runs only when i is 0.
            switch (target.i != 0 ? target.i : a.access$4900(target)) {
                case 12:
                    // Each accepted case stores its value minus 4; for example, 12 leaves i at 8
                    // and the method returns normally.
                    target.i = 8;
                    return;
                case 13:
                    target.i = 9;
                    return;
                case 14:
                    target.i = 10;
                    return;
                default:
                    // The fragments are appended in the order 1, 0, 2, 3, each followed by one
                    // value from the target.
                    throw new IllegalStateException(new StringBuilder(MESSAGES[1]).append(target.f()).append(MESSAGES[0]).append(a.access$5000(target)).append(MESSAGES[2]).append(target.u()).append(MESSAGES[3]).append(target.q()).toString());
            }
        }
    }

    static {
        // Decodes the obfuscated message fragments with a rolling XOR key
        String[] encoded = {"", "", "", ""};
        String[] messages = new String[encoded.length];
        for (int messageIndex = 0; messageIndex < encoded.length; messageIndex++) {
            char[] message = encoded[messageIndex].toCharArray();
            int position = 0;
            while (position < message.length) {
                int key;
                // The key repeats every five chars; for example, position 7 gives 7 % 5 = 2 and
                // uses key 27.
                switch (position % 5) {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 111;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 11;
                        break;
                    default:
                        key = 63;
                        break;
                }
                message[position] = (char) (key ^ message[position]);
                position++;
            }
            // intern makes equal fragments share one String instance.
            messages[messageIndex] = new String(message).intern();
        }
        // MESSAGES is set only after every fragment is complete, so a is never given a partly
        // filled array.
        MESSAGES = messages;
    }
}
