/*
 * Checks MRGSJson's conversions between JSON text, org.json objects and the MRGSMap and MRGSList
 * types, under the Robolectric runner. Each test builds its input inline, calls the static helpers
 * and asserts on values, nulls and thrown exceptions, so no state passes between tests.
 */
package games.my.mrgs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSJsonTest {

    @Test
    public void textBecomesMapsAndListsAtEveryDepthAndBack() {
        // The nesting covers an object inside an object and an object inside an array, plus a JSON
        // null both as an array element and as a field value.
        MRGSMap map = MRGSJson.mapWithString(
                "{\"name\":\"a\",\"inner\":{\"n\":1},\"items\":[null,{\"b\":true}],\"none\":null}");

        assertEquals("a", map.get("name"));
        // The JSON number 1 has to come back as an Integer to equal the boxed int 1; a Long or
        // Double would fail this assertion.
        assertEquals(1, ((MRGSMap) map.get("inner")).get("n"));
        MRGSList items = (MRGSList) map.get("items");
        assertEquals(2, items.size());
        assertNull(items.get(0));
        assertEquals(true, ((MRGSMap) items.get(1)).get("b"));
        // A field set to JSON null stays in the map as a key mapped to null rather than being
        // dropped.
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));

        // Round trips compare with the map and list equals, so the key order in the produced text
        // does not matter.
        assertEquals(map, MRGSJson.mapWithString(MRGSJson.stringWithMap(map)));
        assertEquals(items, MRGSJson.listWithString(MRGSJson.stringWithList(items)));
    }

    @Test
    public void emptyOrInvalidTextGivesNull() {
        // Empty or truncated text yields null instead of an exception, for both maps and lists.
        assertNull(MRGSJson.mapWithString(""));
        assertNull(MRGSJson.mapWithString("{\"a\":"));
        assertNull(MRGSJson.listWithString("[1,"));
    }

    @Test
    public void toJSONConvertsNestedMapsAndPutsListElementsAsTheyAre() throws JSONException {
        Map<String, Object> inner = new HashMap<>();
        inner.put("x", 1);
        List<Object> list = Arrays.asList("s", inner);
        Map<String, Object> map = new HashMap<>();
        map.put("inner", inner);
        map.put("list", list);

        // toJSON returns Object, so this cast relies on a Map input giving a JSONObject.
        JSONObject json = (JSONObject) MRGSJson.toJSON(map);

        assertEquals(1, json.getJSONObject("inner").getInt("x"));
        JSONArray array = json.getJSONArray("list");
        assertEquals("s", array.get(0));
        // assertSame shows that list elements are put unconverted: the inner HashMap sits in the
        // JSONArray itself, while the same map under a map key became a JSONObject.
        assertSame(inner, array.get(1));
    }

    @Test
    public void fieldHelpers() throws JSONException {
        JSONObject json = new JSONObject("{\"s\":5,\"none\":null,\"obj\":{\"k\":\"v\"}}");

        assertEquals("d", MRGSJson.optString(json, "missing", "d"));
        // A key holding JSON null falls back to the default like a missing key, while the number 5
        // is returned as the text "5".
        assertEquals("d", MRGSJson.optString(json, "none", "d"));
        assertEquals("5", MRGSJson.optString(json, "s", "d"));

        assertEquals("v", MRGSJson.getMap(json, "obj").get("k"));
        // getMap throws JSONException both when the key is absent and when its value is not an
        // object, here the number 5.
        assertThrows(JSONException.class, () -> MRGSJson.getMap(json, "missing"));
        assertThrows(JSONException.class, () -> MRGSJson.getMap(json, "s"));

        assertTrue(MRGSJson.isEmptyObject(new JSONObject()));
        assertFalse(MRGSJson.isEmptyObject(json));
    }
}
