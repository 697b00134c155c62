/*
 * Checks u.INSTANCE.a against two reader classes. With a, it checks the field i afterwards for a
 * name written single-quoted, double-quoted and unquoted. With h over a one-entry map, it checks
 * the result of f before and after the call. With a over a bare string value, the call must throw
 * IllegalStateException.
 */
package com.google.gson.jpush.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.jpush.internal.a.h;
import com.google.gson.jpush.internal.u;

import java.util.Collections;

import org.junit.Test;

public class ReaderAccessTest {
    @Test
    public void aNameInEachQuotingTurnsToTheMatchingValue() {
        String[] texts = {"'key': 1", "\"key\": 1", "key : 1"};
        int[] values = {8, 9, 10};
        for (int k = 0; k < texts.length; k++) {
            a reader = new a(texts[k]);
            u.INSTANCE.a(reader);
            // The text is the assertion message, so a failure names which quoting broke.
            assertEquals(texts[k], values[k], reader.i);
        }
    }

    @Test
    public void aTreeReaderPromotesItsOwnName() {
        h reader = new h(Collections.singletonMap("key", 1));
        assertEquals("NAME", reader.f());
        u.INSTANCE.a(reader);
        assertEquals("STRING", reader.f());
    }

    @Test
    public void anythingElseThrowsWithThePosition() {
        a reader = new a("\n\n   \"value\"");
        try {
            u.INSTANCE.a(reader);
            fail();
        } catch (IllegalStateException e) {
            // i must still hold 9 after the throw.
            assertEquals(9, reader.i);
            // The message's own fragments are empty: the token, line 3, column 4 and the path run together.
            assertTrue(e.getMessage(), e.getMessage().contains("STRING") && e.getMessage().contains("34$"));
        }
    }
}
