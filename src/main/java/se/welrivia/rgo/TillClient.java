/*
 * Wraps web_till's HTTP interface for a panel client: every call opens its own HttpURLConnection
 * to the stored base URL and disconnects in a finally block, so no connection or session is kept
 * between calls. fetchConfig reads five JSON config files in sequence into one Config. The first
 * three are required, and any failure there aborts the whole fetch; the last two are best-effort
 * and only logged. The state calls (fetchState, keyPress, selectTab, selectLine) all funnel their
 * response through parseState, so each POST endpoint must answer with the same payload shape as
 * GET /state.
 */
package se.welrivia.rgo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the web_till HTTP endpoints ({@code /key_press}, {@code /state},
 * tab and line selection) and the placement config they depend on. A fresh
 * {@link HttpURLConnection} is opened per call.
 *
 * <p>Uses only org.json and HttpURLConnection. All methods throw on failure.
 */
final class TillClient {

    private static final String TAG = "TillClient";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    private final String baseUrl;

    TillClient(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/")
            ? baseUrl.substring(0, baseUrl.length() - 1)
            : baseUrl;
    }

    String base() {
        return baseUrl;
    }

    // --- HTTP -----------------------------------------------------------

    private String get(String path) throws Exception {
        // Any status other than 200 throws with just the path and code; unlike post, the error
        // body is not read.
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setRequestMethod("GET");
            int code = c.getResponseCode();
            if (code != 200) throw new Exception("GET " + path + " -> HTTP " + code);
            return readAll(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    /** POST returns the body on 200. On non-200 the error body, if any, is
     *  included in the thrown exception's message. */
    private String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] body = json.getBytes("UTF-8");
            // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
            // text is sized correctly: "å" is one char but two bytes.
            c.setFixedLengthStreamingMode(body.length);
            OutputStream os = c.getOutputStream();
            os.write(body);
            os.flush();
            int code = c.getResponseCode();
            // getErrorStream can return null when the server sends no error body, which is why the
            // next line falls back to an empty string.
            InputStream in = (code == 200) ? c.getInputStream() : c.getErrorStream();
            String response = (in != null) ? readAll(in) : "";
            if (code != 200) {
                throw new Exception("POST " + path + " -> HTTP " + code + ": " + response);
            }
            return response;
        } finally {
            c.disconnect();
        }
    }

    /**
     * The bytes are gathered in full and decoded once at the end, so a multi-byte UTF-8 character
     * split across two 4096-byte chunks still decodes correctly. read blocks until it has at least
     * one byte or returns -1 at end of stream, so the loop ends only at end of stream.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
        return buf.toString("UTF-8");
    }

    // --- Configuration --------------------------------------------------

    /** What the placement grid needs: button labels, grid placements and
     *  tabs, plus key bindings and concept mappings. */
    static final class Config {
        /** button_id -> label. */
        final Map<String, String> labels = new HashMap<>();
        /** All placements across all tabs. */
        final List<Placement> placements = new ArrayList<>();
        /** Tab labels, in order. */
        final List<String> tabs = new ArrayList<>();
        /** scancode -> function name. */
        final Map<Integer, String> functions = new HashMap<>();
        /** vgrp key scancode -> group number from its payload literal. */
        final Map<Integer, Integer> groupNumbers = new HashMap<>();
        /** function name -> concept (GET /config/function_concepts.json). */
        final Map<String, String> functionConcepts = new HashMap<>();
        /** vgrp group number -> concept (GET /config/extended_product_groups.json). */
        final Map<Integer, String> groupConcepts = new HashMap<>();
        /** vgrp group number -> group name. */
        final Map<Integer, String> groupNames = new HashMap<>();
    }

    static final class Placement {
        final String buttonId;
        final int tabIndex;
        final int x;
        final int y;
        final int width;
        final int height;
        final String conceptOverride;

        Placement(String buttonId, int tabIndex, int x, int y,
                  int width, int height, String conceptOverride) {
            this.buttonId = buttonId;
            this.tabIndex = tabIndex;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.conceptOverride = conceptOverride;
        }

        /** Fixed-grid button scancode: 5000 + tab * 720 + y * 20 + x. */
        int scancode() {
            // Example: tab 1, x 3, y 2 gives 5000 + 720 + 40 + 3 = 5763. Codes stay distinct
            // across cells and tabs only while x < 20 and y < 36. width and height do not enter
            // the code, so a wide button is keyed by its top-left cell.
            return 5000 + (tabIndex * 720 + y * 20 + x);
        }
    }

    Config fetchConfig() throws Exception {
        Config cfg = new Config();

        // A missing file, a non-200 reply or a missing "widgets" array throws straight out of
        // fetchConfig, with nothing partially returned. The same holds for the grid and bindings
        // files below.
        JSONObject layout = new JSONObject(get("/config/panel_layout.json"));
        JSONArray widgets = layout.getJSONArray("widgets");
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject w = widgets.getJSONObject(i);
            String type = w.optString("type", "");
            if ("button".equals(type)) {
                // Button ids are map keys, so a repeated id keeps the label of its last widget.
                cfg.labels.put(w.getString("id"), w.optString("label", ""));
            } else if ("itemarea".equals(type)) {
                JSONArray tabs = w.optJSONArray("tabs");
                if (tabs != null) {
                    for (int t = 0; t < tabs.length(); t++) {
                        // Tabs from every itemarea widget are appended to one list in document
                        // order. The fallback label uses the zero-based index, so an unlabeled
                        // third tab becomes "Flik 2".
                        cfg.tabs.add(tabs.getJSONObject(t).optString("label", "Flik " + t));
                    }
                }
            }
        }

        JSONObject grid = new JSONObject(get("/config/item_area_grid.json"));
        JSONArray placements = grid.getJSONArray("placements");
        for (int i = 0; i < placements.length(); i++) {
            JSONObject p = placements.getJSONObject(i);
            cfg.placements.add(new Placement(
                p.getString("button_id"),
                p.optInt("tab_index", 0),
                p.getInt("x"), p.getInt("y"),
                p.optInt("width", 1), p.optInt("height", 1),
                p.isNull("concept_override") ? null : p.optString("concept_override", null)));
        }

        JSONObject bindings = new JSONObject(get("/config/key_bindings.json"));
        JSONArray binds = bindings.getJSONArray("bindings");
        for (int i = 0; i < binds.length(); i++) {
            JSONObject b = binds.getJSONObject(i);
            int sc = b.getInt("scancode");
            String fn = b.optString("function", "");
            // A scancode bound twice keeps its last function. A vgrp binding without a payload
            // object gets no group number, and one whose payload lacks "literal" maps to group 0.
            cfg.functions.put(sc, fn);
            JSONObject payload = b.optJSONObject("payload");
            if ("vgrp".equals(fn) && payload != null) {
                cfg.groupNumbers.put(sc, payload.optInt("literal", 0));
            }
        }

        // Function -> concept mapping. Best-effort: the file may be missing.
        try {
            JSONObject fc = new JSONObject(get("/config/function_concepts.json"));
            JSONObject concepts = fc.optJSONObject("concepts");
            if (concepts != null) {
                Iterator<String> keys = concepts.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // A non-string concept value is converted to its string form by optString.
                    cfg.functionConcepts.put(k, concepts.optString(k, ""));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no function_concepts.json: " + e.getMessage());
        }

        // Extended product groups (vgrp concepts). Best-effort as well.
        try {
            JSONObject epg = new JSONObject(get("/config/extended_product_groups.json"));
            JSONArray groups = epg.optJSONArray("groups");
            if (groups != null) {
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject g = groups.getJSONObject(i);
                    // Groups without a "number" all land on key 0, and a later group with the same
                    // number overwrites both its concept and its name.
                    int number = g.optInt("number", 0);
                    cfg.groupConcepts.put(number, g.optString("concept", ""));
                    cfg.groupNames.put(number, g.optString("name", ""));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no extended_product_groups.json: " + e.getMessage());
        }

        return cfg;
    }

    // --- State ----------------------------------------------------------

    /** The till state as web_till reports it: receipt lines, buffer and
     *  status texts. */
    static final class State {
        String buffer = "";
        final List<DisplayLine> lines = new ArrayList<>();
        String lastError;
        int activeTabIndex;
        /** Selected receipt line, else null. */
        Long selectedLineEventId;
    }

    static final class DisplayLine {
        final List<String> texts = new ArrayList<>();
        final List<Double> percents = new ArrayList<>();
        final List<String> aligns = new ArrayList<>();
        String style = "normal";
        Long rowId;
    }

    private static State parseState(String json) throws Exception {
        // The "payload" object is mandatory; without it getJSONObject throws and the caller gets
        // no State.
        JSONObject payload = new JSONObject(json).getJSONObject("payload");
        State s = new State();
        s.buffer = payload.optString("buffer", "");
        // The isNull checks here and below matter because optLong on a null or absent key would
        // return 0, which could not be told apart from a real id 0.
        s.lastError = payload.isNull("last_error") ? null : payload.optString("last_error", null);
        s.activeTabIndex = payload.optInt("active_tab_index", 0);
        s.selectedLineEventId = payload.isNull("selected_line_event_id")
            ? null : payload.optLong("selected_line_event_id");

        JSONArray lines = payload.optJSONArray("receipt_display_lines");
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject row = lines.getJSONObject(i);
                DisplayLine line = new DisplayLine();
                line.style = row.optString("style", "normal");
                line.rowId = row.isNull("row_id") ? null : row.optLong("row_id");
                JSONArray cols = row.optJSONArray("columns");
                if (cols != null) {
                    for (int c = 0; c < cols.length(); c++) {
                        JSONObject col = cols.getJSONObject(c);
                        line.texts.add(col.optString("text", ""));
                        // Each column adds exactly one entry to texts, percents and aligns, so the
                        // three lists stay index-aligned. A column without "percent" counts as 0.
                        line.percents.add(col.optDouble("percent", 0));
                        line.aligns.add(col.optString("align", "left"));
                    }
                }
                s.lines.add(line);
            }
        }
        return s;
    }

    State fetchState() throws Exception {
        return parseState(get("/state"));
    }

    /** Make + break in one call; returns the state after the break. */
    State keyPress(int scancode) throws Exception {
        // The make response is discarded. If the make POST throws, the break is never sent and the
        // exception propagates.
        send(scancode, "make");
        return parseState(send(scancode, "break"));
    }

    private String send(int scancode, String eventType) throws Exception {
        // The JSON is built by concatenation without escaping. eventType comes only from keyPress
        // as "make" or "break", so the result is always valid JSON.
        String json = "{\"scancode\":" + scancode
            + ",\"event_type\":\"" + eventType + "\",\"caps_lock\":false}";
        return post("/key_press", json);
    }

    State selectTab(int tabIndex) throws Exception {
        // The server must reply to this POST, and to /select_line, with a state payload, since the
        // body is parsed exactly like GET /state.
        return parseState(post("/select_tab", "{\"tab_index\":" + tabIndex + "}"));
    }

    State selectLine(long rowId) throws Exception {
        return parseState(post("/select_line", "{\"row_id\":" + rowId + "}"));
    }
}
