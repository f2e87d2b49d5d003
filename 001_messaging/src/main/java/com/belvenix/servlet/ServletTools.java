package com.belvenix.servlet;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writers for streamed HTML script blocks and Server-Sent Events.
 */
public class ServletTools {

    /** Sent after each streamed block so that browsers and proxies pass it on at once. */
    static final String PADDING = " ".repeat(256);

    public static void sendHTMLStart(Writer out) throws IOException {
        out.write("<html><body>\n");
    }

    public static void sendHTMLEnd(Writer out) throws IOException {
        out.write("</body></html>\n");
    }

    public static void sendScriptBlock(String script, Writer out) throws IOException {
        out.write("<script>" + script + "</script>\n");
    }

    public static void sendScriptBlockWithPadding(String script, Writer out) throws IOException {
        sendScriptBlock(script, out);
        out.write(PADDING + "\n");
    }

    /** Writes the text as the data field of an event and ends the event. */
    public static void sendMessageEventWithPadding(String data, Writer out) throws IOException {
        // A line starting with ':' is an event-stream comment that clients ignore; it carries the
        // padding ahead of the data.
        out.write(":" + PADDING + "\n");
        // Limit -1 keeps trailing empty pieces. "a\n" gives data lines "a" and "", so the client
        // rebuilds the same text with its newline.
        for (String line : data.split("\n", -1)) {
            out.write("data: " + line + "\n");
        }
        // The blank line ends the event; the client dispatches nothing until it arrives.
        out.write("\n");
    }

    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) return params;
        // Empty pairs, as in "a&&b", are skipped. A repeated name keeps its last value.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            // A pair without '=' gets an empty value: "flag" gives flag -> "".
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // Decoding comes after splitting, so an encoded %26 or %3D inside a value stays part
            // of it.
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
