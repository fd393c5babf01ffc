/*
 * Tests Helper's storage in the activity's preferences, its order-free MD5 checksum of a string
 * map and its conversion of JSON into maps.
 */
package com.obvalor.playvegas;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelperTest
{
    @Test
    public void saveAndLoadThroughTheActivitysPreferences()
    {
        // Setting up the activity is what gives Helper its preferences, in onCreate.
        SharedPreferences preferences = Robolectric.buildActivity(CoreActivity.class).setup().get().getPreferences(Context.MODE_PRIVATE);

        Helper.save("coins", "100");
        assertEquals("100", Helper.load("coins"));
        // The stored string differs from the plain value, so the preferences hold an encoded form.
        assertNotEquals("100", preferences.getString("coins", null));

        Helper.save("coins", "250");
        // Saving null leaves the previous value in place.
        Helper.save("coins", null);
        assertEquals("250", Helper.load("coins"));

        assertNull(Helper.load("absent"));
        // A stored value that load cannot decode gives null instead of an exception.
        preferences.edit().putString("broken", "bm90IGEgY2lwaGVyIHRleHQ=").commit();
        assertNull(Helper.load("broken"));
    }

    @Test
    public void md5ChecksumIgnoresOrderAndSortsByUtf8Bytes() throws Exception
    {
        // UTF-16 puts the emoji (a surrogate pair) before U+FF21; UTF-8 puts it after.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("\uD83D\uDE00", "3");
        map.put("\uFF21", "2");
        map.put("a", "1");
        Map<String, String> reordered = new LinkedHashMap<String, String>();
        reordered.put("a", "1");
        reordered.put("\uFF21", "2");
        reordered.put("\uD83D\uDE00", "3");

        // The expected digest is over "key:value" pairs joined by commas, with the keys in UTF-8
        // byte order, then Base64-encoded with a trailing newline. The emoji starts with byte 0xF0
        // and U+FF21 with 0xEF, so U+FF21 sorts first.
        byte[] digest = MessageDigest.getInstance("MD5").digest("a:1,\uFF21:2,\uD83D\uDE00:3".getBytes(UTF_8));
        String expected = Base64.getEncoder().encodeToString(digest) + "\n";
        assertEquals(expected, Helper.md5_checksum(map));
        assertEquals(expected, Helper.md5_checksum(reordered));
    }

    @Test
    public void jsonBecomesNestedMapsAndLists()
    {
        // Nested objects become maps, arrays become lists, whole numbers become Integer, and JSON
        // null stays JSONObject.NULL.
        HashMap<String, Object> map = Helper.jsonStringToHashMap("{\"a\":{\"b\":[1,{\"c\":\"d\"},[true]]},\"n\":null}");
        List<?> b = (List<?>) ((Map<?, ?>) map.get("a")).get("b");
        assertEquals(1, b.get(0));
        assertEquals("d", ((Map<?, ?>) b.get(1)).get("c"));
        assertEquals(Arrays.asList(true), b.get(2));
        assertEquals(JSONObject.NULL, map.get("n"));

        // Malformed JSON gives null rather than an exception.
        assertNull(Helper.jsonStringToHashMap("{\"a\":"));
    }
}
