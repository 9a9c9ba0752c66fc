/*
 * Checks that Serializer's text form turns back into an equal object, and that two kinds of bad
 * text fail with different exceptions.
 */
package com.lorneren.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import com.android.ads.core.AppTestCase;
import com.lorneren.wordsearch.notification.Serializer;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class SerializerTest extends AppTestCase {

    @Test
    public void roundTripsAnObjectAndRejectsMalformedText() throws Exception {
        ArrayList<String> words = new ArrayList<>(Arrays.asList("CAT", "DOG", "BIRD"));
        assertEquals(words, Serializer.FromString(Serializer.ToString(words)));

        assertThrows(IllegalArgumentException.class, () -> Serializer.FromString("not base64!"));
        // Valid Base64 whose bytes are not an object stream gets past decoding and then fails with
        // IOException, unlike text that is not Base64 at all.
        String notAStream = Base64.encodeToString("hello".getBytes(), Base64.DEFAULT);
        assertThrows(IOException.class, () -> Serializer.FromString(notAStream));
    }
}
