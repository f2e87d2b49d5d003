package com.belvenix.util;

import com.belvenix.collections.DataTypeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DataTools {

    /** True for a JavaScript-style identifier: a letter, '_' or '$', then letters, digits, '_' or '$'. */
    public static boolean isIdentifier(String s) {
        // Null or empty gives false. Java's identifier rules also admit letters of any script,
        // other currency signs and connecting punctuation.
        if (s == null || s.isEmpty() || !Character.isJavaIdentifierStart(s.charAt(0))) return false;
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) return false;
        }
        return true;
    }

    public static String escapeHTML(String s) {
        // Null gives the empty string. The five replaced characters cover element text and quoted
        // attribute values.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The items of the list that the set holds, in the list's order. */
    public static <T> List<T> setIntersection(List<T> list, Set<T> set) {
        List<T> result = new ArrayList<T>();
        if (list == null || set == null) return result;
        for (T item : list) {
            if (set.contains(item)) result.add(item);
        }
        return result;
    }

    /** A map of the given key, value, key, value, ... pairs. */
    public static DataTypeMap buildMap(Object... keysAndValues) {
        DataTypeMap map = new DataTypeMap();
        // An odd last key with no value is dropped: buildMap("a", 1, "b") gives {a=1}. A repeated
        // key takes the later value but keeps its first position.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
