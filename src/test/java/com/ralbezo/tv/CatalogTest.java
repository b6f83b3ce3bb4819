/*
 * Drives the catalog through NativeApi's catLoad and catQuery against a local HTTP server, and
 * FastJson directly on a byte stream. Before each test the server is given two catalogs: a plain
 * top-level array, and a gzip-encoded top-level object whose object members are the records. A
 * TV-like MainActivity is then launched to reach the page's interface. The tests check counts,
 * bytes, the progress event, paged search, that a failed load keeps the catalog before it, and
 * FastJson's key indices and literals.
 */
package com.ralbezo.tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * The logo object holds a closing brace inside a string and tags is an array, so the reader
     * has to skip both to find three records; ids are numbers in the JSON but come back as
     * strings.
     */
    private static final String ARRAY = "[{\"id\":1,\"name\":\"Alpha News\",\"logo\":{\"x\":\"}\"}},"
        + "{\"id\":2,\"name\":\"beta sport\",\"tags\":[1,2]},{\"id\":3,\"name\":\"Gamma Sport\"}]";
    /**
     * Only the object-valued members are records: version and list are skipped, which leaves
     * three.
     */
    private static final String KEYED = "{\"version\":3,\"c1\":{\"id\":\"c1\",\"name\":\"One\"},"
        + "\"c2\":{\"id\":\"c2\",\"name\":\"Two\"},\"list\":[1],\"c3\":{\"id\":\"c3\",\"name\":\"Three\"}}";
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private NativeApi api;

    @Before
    public void start() throws Exception {
        server = App.serve();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        App.answer(server, "/array.json", 200, ARRAY.getBytes(UTF_8), null);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) { out.write(KEYED.getBytes(UTF_8)); }
        // Served with Content-Encoding gzip, so the load has to decode the body before any record
        // can be found.
        App.answer(server, "/keyed.json", 200, zipped.toByteArray(), "gzip");
        activity = App.launch(false).get();
        api = App.api(activity);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private JSONObject load(String path) throws Exception {
        return new JSONObject(api.catLoad("{\"url\":\"" + base + path + "\",\"keys\":[\"id\",\"name\"]}"));
    }

    @Test
    public void arrayCatalogAnswersQueries() throws Exception {
        // Before any load the keys and records are empty, so every query totals zero.
        assertEquals("{\"total\":0,\"items\":[]}", api.catQuery("{\"key\":\"name\",\"q\":\"\"}"));
        JSONObject loaded = load("/array.json");
        assertEquals(3, loaded.getInt("count"));
        // ARRAY is all ASCII, so its length in chars equals the bytes received.
        assertEquals(ARRAY.length(), loaded.getLong("bytes"));
        // The first record always emits a progress event, because the last-event time starts one
        // interval before the load began.
        assertTrue(App.lastJs(activity).contains("__apn(\"catalog\",{\"received\":"));
        // Both the query and each name are lowercased, so SPORT matches beta sport and Gamma
        // Sport.
        assertEquals("{\"total\":2,\"items\":[{\"id\":\"2\",\"name\":\"beta sport\"},{\"id\":\"3\",\"name\":\"Gamma Sport\"}]}",
            api.catQuery("{\"key\":\"name\",\"q\":\"SPORT\"}"));
        // total counts every match while offset and limit only trim items: of the two matches,
        // skipping one and keeping one leaves Gamma Sport.
        assertEquals("{\"total\":2,\"items\":[{\"id\":\"3\",\"name\":\"Gamma Sport\"}]}",
            api.catQuery("{\"key\":\"name\",\"q\":\"sport\",\"offset\":1,\"limit\":1}"));
        assertEquals(0, new JSONObject(api.catQuery("{\"key\":\"name\",\"q\":\"cinema\"}")).getInt("total"));
    }

    @Test
    public void gzipKeyedCatalogLoadsAndAFailedLoadKeepsIt() throws Exception {
        assertEquals(3, load("/keyed.json").getInt("count"));
        // No handler exists for /missing, so the server answers 404; catLoad answers null and the
        // keyed catalog stays loaded, as the query below shows.
        assertEquals("null", api.catLoad("{\"url\":\"" + base + "/missing\",\"keys\":[\"id\"]}"));
        assertEquals("{\"total\":1,\"items\":[{\"id\":\"c3\",\"name\":\"Three\"}]}",
            api.catQuery("{\"key\":\"id\",\"q\":\"C3\"}"));
    }

    @Test
    public void fastJsonReadsEscapesLiteralsAndArrays() throws Exception {
        // The first member, skip, is not an object and is passed over; r is the one record,
        // holding escapes, a surrogate pair, a nested object with }] in a string, an array and
        // three literals.
        String text = "{\"skip\":7,\"r\":{\"a\":\"caf\\u00e9 \\ud83d\\ude00 \\\"q\\\"\",\"s\":{\"t\":\"}]\"},"
            + "\"b\":[\"first\",\"second\"],\"t\":true,\"f\":false,\"n\":null,\"e\":[]}}";
        FastJson json = new FastJson(new ByteArrayInputStream(text.getBytes(UTF_8)));
        byte[][] keys = FastJson.keys("a", "b", "t", "f", "n", "e");
        assertTrue(json.nextObject());
        assertEquals(0, json.nextKey(keys));
        assertEquals("caf\u00e9 \ud83d\ude00 \"q\"", json.value());
        // -1 marks a key not in the table, whose value the caller must skip itself.
        assertEquals(-1, json.nextKey(keys));
        json.skip();
        // An array value reads as its first element.
        assertEquals(1, json.nextKey(keys));
        assertEquals("first", json.value());
        assertEquals(2, json.nextKey(keys));
        assertEquals("1", json.value());
        // true and false come back as 1 and 0; null and an empty array both come back as null.
        assertEquals(3, json.nextKey(keys));
        assertEquals("0", json.value());
        assertEquals(4, json.nextKey(keys));
        assertNull(json.value());
        assertEquals(5, json.nextKey(keys));
        assertNull(json.value());
        // -2 ends the record; no further object follows, so nextObject is false.
        assertEquals(-2, json.nextKey(keys));
        assertFalse(json.nextObject());
    }
}
