// Stand-in for the app's own server (stubs/server): a small JSON reader and a canonical writer
// (keys sorted, no whitespace), the form the app's client hashes and compares.
package stub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Json {
    private final String s;
    private int p;

    private Json(String s) { this.s = s; }

    static Object parse(byte[] b) { return parse(new String(b, StandardCharsets.UTF_8)); }

    static Object parse(String text) {
        Json j = new Json(text);
        j.ws();
        Object v = j.value();
        j.ws();
        if (j.p != text.length()) throw new Fault(400, "invalid");
        return v;
    }

    /** Parses a body that must be a JSON object; anything else is a 400. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(byte[] b) {
        if (b == null || b.length == 0) return new LinkedHashMap<>();
        Object v;
        try { v = parse(b); } catch (RuntimeException e) { throw new Fault(400, "invalid"); }
        if (!(v instanceof Map)) throw new Fault(400, "invalid");
        return (Map<String, Object>) v;
    }

    private void ws() { while (p < s.length() && " \t\r\n".indexOf(s.charAt(p)) >= 0) p++; }

    private Object value() {
        if (p >= s.length()) throw new Fault(400, "invalid");
        char c = s.charAt(p);
        switch (c) {
            case '{': {
                p++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.charAt(p) == '}') { p++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    ws();
                    // Unlike the JSON standard, which lets a name repeat within an object, a
                    // repeated key here fails the whole parse with a 400.
                    if (m.containsKey(k)) throw new Fault(400, "invalid");
                    m.put(k, value());
                    ws();
                    if (s.charAt(p) == ',') { p++; continue; }
                    expect('}');
                    return m;
                }
            }
            case '[': {
                p++;
                List<Object> a = new ArrayList<>();
                ws();
                if (s.charAt(p) == ']') { p++; return a; }
                while (true) {
                    ws();
                    a.add(value());
                    ws();
                    if (s.charAt(p) == ',') { p++; continue; }
                    expect(']');
                    return a;
                }
            }
            case '"': return string();
            case 't': word("true"); return Boolean.TRUE;
            case 'f': word("false"); return Boolean.FALSE;
            case 'n': word("null"); return null;
            default: return number();
        }
    }

    private void expect(char c) {
        if (p >= s.length() || s.charAt(p) != c) throw new Fault(400, "invalid");
        p++;
    }

    private void word(String w) {
        if (!s.startsWith(w, p)) throw new Fault(400, "invalid");
        p += w.length();
    }

    private Object number() {
        int start = p;
        while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
        String t = s.substring(start, p);
        if (t.isEmpty()) throw new Fault(400, "invalid");
        try {
            if (t.matches("-?[0-9]+")) {
                BigInteger n = new BigInteger(t);
                return n.bitLength() < 64 ? (Object) n.longValue() : new BigDecimal(n);
            }
            return new BigDecimal(t);
        } catch (NumberFormatException e) { throw new Fault(400, "invalid"); }
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (true) {
            if (p >= s.length()) throw new Fault(400, "invalid");
            char c = s.charAt(p++);
            if (c == '"') return b.toString();
            // Raw control characters inside a string are kept as they are, where standard JSON
            // requires them to be escaped.
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(p++);
            switch (e) {
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; break;
                // An escape the JSON standard does not define, such as a backslash before x,
                // yields that character instead of failing.
                default: b.append(e);
            }
        }
    }

    static byte[] bytes(Object v) { return write(v).getBytes(StandardCharsets.UTF_8); }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder b, Object v) {
        if (v == null) b.append("null");
        else if (v instanceof String) quote(b, (String) v);
        else if (v instanceof Boolean || v instanceof Long || v instanceof Integer) b.append(v);
        else if (v instanceof BigDecimal) b.append(((BigDecimal) v).toString());
        else if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : new TreeMap<>((Map<String, Object>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                quote(b, e.getKey());
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object o : (List<Object>) v) {
                if (!first) b.append(',');
                first = false;
                write(b, o);
            }
            b.append(']');
        } else throw new IllegalArgumentException("json: " + v.getClass());
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }

    /** An ordered map from alternating keys and values; a null value stays as JSON null. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A deep copy, so stored values never alias request objects. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T v) { return (T) parse(write(v)); }
}
