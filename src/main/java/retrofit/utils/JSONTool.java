/*
 * Debug helpers for JSON text: stringToJSON pretty-prints a JSON object string, first turning
 * form-style query text into a flat JSON object, and write copies a JSON stream token by token
 * from a reader to a writer. The pretty-printer works on single characters rather than parsed
 * tokens.
 */
package retrofit.utils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class JSONTool {

    /**
     * Line breaks use the platform separator, so the output differs between systems.
     */
    private static final String separator = System.getProperty("line.separator");

    // 这里将请求参数自动转换为JSON，方便开发过程中调试
    public static String stringToJSON(String str) {

        // Text not starting with "{" is treated as key=value pairs joined by "&"; if that
        // conversion throws, the original text is formatted as is. Example: "a=1&b=2" becomes
        // {"a": "1","b": "2"}.
        if (!str.startsWith("{")) {
            try {
                str = queryToJson(str);
            } catch (Throwable ignore) {
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        int indent = 0;

        // Each "{" raises the indent by one level and starts a new line, each "}" lowers it and
        // sits on its own line, and each "," ends a line. Example: {"a":1,"b":2} becomes "{", then
        // "  "a":1,", then "  "b":2", then "}".
        for (int i = 0, len = str.length(); i < len; i++) {
            char current = str.charAt(i);

            switch (current) {
                case '{':
                    indent++;
                    stringBuilder.append(current);
                    stringBuilder.append(separator);
                    stringBuilder.append(getSpaceOrTab(indent));
                    break;
                case '}':
                    indent--;
                    stringBuilder.append(separator);
                    stringBuilder.append(getSpaceOrTab(indent));
                    stringBuilder.append(current);
                    break;
                case ',':
                    stringBuilder.append(current);
                    stringBuilder.append(separator);
                    stringBuilder.append(getSpaceOrTab(indent));
                    break;
                default:
                    stringBuilder.append(current);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Builds a flat object where every value is a quoted string, copied without URL-decoding or
     * escaping. A pair with no "=" gets an empty value, and for "a=b=c" only "b" is kept.
     */
    private static String queryToJson(String query) {
        String[] paraPairs = query.split("&");

        if (paraPairs == null) {
            return query;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (String paraPair : paraPairs) {
            String[] keyValue = paraPair.split("=");
            String value = "";
            String key = keyValue[0];
            if (keyValue.length > 1) {
                value = keyValue[1];
            }
            stringBuilder.append("\"");
            stringBuilder.append(key);
            stringBuilder.append("\"");
            stringBuilder.append(": ");
            stringBuilder.append("\"");
            stringBuilder.append(value);
            stringBuilder.append("\"");
            stringBuilder.append(",");
        }
        // Drops the comma left after the last pair.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Two spaces per level; zero or a negative indent gives an empty string.
     */
    private static String getSpaceOrTab(int indent) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            stringBuilder.append("  ");
        }
        return stringBuilder.toString();
    }

    /**
     * Reads tokens until END_DOCUMENT and mirrors each one on the writer, so nesting stays
     * balanced as long as the input is well formed.
     */
    public static void write(JsonReader reader, JsonWriter writer) throws IOException {
        while (true) {
            JsonToken token = reader.peek();
            if (token == JsonToken.END_DOCUMENT) {
                break;
            }
            switch (token) {
                case BEGIN_ARRAY:
                    reader.beginArray();
                    writer.beginArray();
                    break;

                case END_ARRAY:
                    reader.endArray();
                    writer.endArray();
                    break;

                case BEGIN_OBJECT:
                    reader.beginObject();
                    writer.beginObject();
                    break;

                case END_OBJECT:
                    reader.endObject();
                    writer.endObject();
                    break;

                case NAME:
                    String name = reader.nextName();
                    writer.name(name);
                    break;

                case STRING:
                    String s = reader.nextString();
                    writer.value(s);
                    break;

                case NUMBER:
                    // Numbers pass through a double and are written as a long when the value is
                    // whole, so 3.0 is written as 3 and 2.5 stays 2.5.
                    double value = reader.nextDouble();
                    long longValue = (long) value;
                    if (longValue == value) {
                        writer.value(longValue);
                    } else {
                        writer.value(value);
                    }
                    break;

                case BOOLEAN:
                    boolean b = reader.nextBoolean();
                    writer.value(b);
                    break;

                case NULL:
                    reader.nextNull();
                    writer.nullValue();
                    break;

                default:
                    throw new IllegalStateException("what is this: " + token);
            }
        }
    }
}
