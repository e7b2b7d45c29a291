/*
 * Pins down JsonBundle's round trip through JSON text, its lenient typed getters,
 * BundleConverter's conversion to string maps, and ActionTarget's key lookup. Several cases assert
 * exceptions because other SDK code relies on catching them.
 */
package com.seldanix.sdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldanix.sdk.action.ActionTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonBundleTest {

    @Test
    public void nestedValuesSurviveJsonText() {
        JsonBundle inner = new JsonBundle();
        inner.put("n", 5);
        ObjectList list = new ObjectList();
        list.add(inner);
        list.add("text");
        JsonBundle bundle = new JsonBundle();
        bundle.put("list", list);
        bundle.put("flag", true);
        // A null value keeps its key rather than being dropped, and survives the round trip.
        bundle.put("none", null);

        // toString gives JSON text, which parse turns back into a JsonBundle with nested bundles
        // and lists rebuilt.
        JsonBundle back = (JsonBundle) JsonBundle.parse(bundle.toString());

        assertEquals(5, back.getList("list").getBundle(0).getInt("n", 0));
        assertEquals("text", back.getList("list").getString(1));
        assertTrue(back.getBoolean("flag", false));
        assertTrue(back.containsKey("none"));
        assertNull(back.get("none"));
        // Text that is not JSON comes back unchanged from parse rather than throwing.
        assertEquals("not json", JsonBundle.parse("not json"));
    }

    @Test
    public void gettersReadFcmTextAndFallBack() {
        JsonBundle data = new JsonBundle();
        // Numbers and booleans arrive from FCM as strings, so the getters must parse text.
        data.put("period", "60000");
        data.put("immediate", "false");
        data.put("number", 3);
        data.put("word", "x");

        assertEquals(60000L, data.getLong("period"));
        assertFalse(data.getBoolean("immediate", true));
        // getString does not convert a number: a non-string value yields the default.
        assertEquals("def", data.getString("number", "def"));
        // Unparsable text makes getInt return its default.
        assertEquals(-1, data.getInt("word", -1));
        // getLong takes no default, so both a missing key and unparsable text throw
        // IllegalArgumentException.
        for (String key : new String[]{"missing", "word"}) {
            try {
                data.getLong(key);
                fail("a number under " + key);
            } catch (IllegalArgumentException expected) {
                // UpstreamHandler falls back to getInt
            }
        }
        try {
            // Double-brace initialisation: an anonymous ObjectList subclass holding one string.
            new ObjectList() {{ add("text"); }}.getBundle(0);
            fail("a string read as a bundle");
        } catch (ClassCastException expected) {
            // flushCollections reads it as a string then
        }
    }

    @Test
    public void converterSendsNestedValuesAsJsonAndRefusesWhatIsNotText() throws Exception {
        JsonBundle inner = new JsonBundle();
        inner.put("a", 1);
        JsonBundle bundle = new JsonBundle();
        bundle.put("text", "plain");
        bundle.put("inner", inner);
        bundle.put("count", 2);

        // FCM data values are strings, so nested bundles become their JSON text and numbers their
        // decimal text.
        Map<String, String> map = BundleConverter.toMap(bundle);
        assertEquals("plain", map.get("text"));
        assertEquals("{\"a\":1}", map.get("inner"));
        assertEquals("2", map.get("count"));

        // NaN has no JSON form, so conversion fails with BundleException.
        bundle.put("nan", Double.NaN);
        try {
            BundleConverter.toMap(bundle);
            fail("NaN sent");
        } catch (BundleException expected) {
            // UpstreamSender schedules a retry
        }
    }

    @Test
    public void unknownTargetOpensTheApp() {
        assertEquals(ActionTarget.DISMISS, ActionTarget.fromKey(ActionTarget.DISMISS.toKey()));
        // A null or unrecognised key maps to APP, while DISMISS round-trips through toKey.
        assertEquals(ActionTarget.APP, ActionTarget.fromKey(null));
        assertEquals(ActionTarget.APP, ActionTarget.fromKey("elsewhere"));
    }
}
