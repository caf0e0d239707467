/*
 * Converts a JSON stream into plain Java collections: objects become HashMap, arrays ArrayList,
 * booleans the strings "1"/"0", numbers and strings their text, and null stays null. ParseStream
 * drives a recursive descent in which GetParsedObject dispatches on the next token, and GetObject
 * and GetArray recurse back into it. Every object, nested or top-level, is handed to the item
 * listener (when one is set) once fully read, so inner objects are reported before the objects
 * containing them. Any failure goes to the optional error listener and leaves the result null.
 */
package au.lorronia;

import android.util.JsonReader;
import android.util.JsonToken;

import au.quatetia.EMDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EMJsonParser {

    public interface EMIParseEvent {
        void _OnItemParsed(final HashMap<String, Object> obj) throws Exception;
    }

    public interface EMIParseError {
        void _OnError(final Exception error);
    }

    private final EMIParseEvent __listener;
    private final EMIParseError __errorListener;

    public EMJsonParser(final EMIParseEvent listener) {
        __listener = listener;
        __errorListener = null;
    }

    public EMJsonParser(final EMIParseEvent listener, final EMIParseError errorListener) {
        __listener = listener;
        __errorListener = errorListener;
    }

    public Object ParseStream(final InputStream stream) {

        JsonReader reader;
        Object object = null;

        try {
            reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            HandleError(e);
            return null;
        }

        // Exceptions from the reader, or thrown by the item listener, end parsing here; the error
        // is reported, null is returned, and the reader is closed either way.
        try {
            object = GetParsedObject(reader);
        } catch (Exception e) {
            HandleError(e);
        } finally {
            CloseReader(reader);
        }

        return object;

    }

    private void HandleError(final Exception e) {
        e.printStackTrace();
        if (__errorListener != null) {
            __errorListener._OnError(e);
        }
    }

    private void CloseReader(final JsonReader reader) {
        try {
            reader.close();
        } catch (IOException e) {
            HandleError(e);
        }
    }

    private Object GetParsedObject(final JsonReader reader) throws Exception {

        Object object = null;

        final JsonToken peek = reader.peek();

        if (peek == JsonToken.BEGIN_OBJECT) {

            reader.beginObject();
            object = GetObject(reader);

            if (object != null) {

                if (__listener != null) {
                    // The listener sees empty maps too; only afterwards is an empty object turned
                    // into null, so {} is reported to the listener but still yields null to the
                    // caller.
                    __listener._OnItemParsed((HashMap<String, Object>) object);
                }

                if (((HashMap<String, Object>) object).isEmpty()) {
                    object = null;
                }

            } else {

                object = null;
                EMDebug._E(this.getClass().getName(), "Parsed object is null!");

            }

            reader.endObject();

        } else if (peek == JsonToken.BEGIN_ARRAY) {

            reader.beginArray();
            object = GetArray(reader);
            reader.endArray();

        } else if (peek == JsonToken.BOOLEAN) {

            // booleans are stored as "1" / "0"
            object = reader.nextBoolean() ? "1" : "0";

        } else if (peek == JsonToken.NULL) {
            object = null;
            reader.skipValue();// treat as null
        } else {
            // being a string is the last option
            object = reader.nextString();
        }

        return object;

    }

    private HashMap<String, ?> GetObject(final JsonReader reader) throws Exception {

        final HashMap<String, Object> item = new HashMap<>();

        while (reader.hasNext()) {

            // Gets the name of the object
            String name = reader.nextName();

            Object value = null;
            JsonToken nextToken = reader.peek();

            // Arrays are opened and closed here, while nested objects open and close themselves
            // inside GetParsedObject.
            if (nextToken == JsonToken.BEGIN_ARRAY) {

                reader.beginArray();
                value = GetArray(reader);// recursive call
                reader.endArray();

            } else if (nextToken == JsonToken.BEGIN_OBJECT) {

                value = GetParsedObject(reader);// recursive call

            } else {

                // null, boolean, string or number
                value = GetParsedObject(reader);

            }
            // Null values, including empty nested objects, are stored as entries holding null; a
            // repeated key keeps its last value.
            item.put(name, value);

        }

        return item;

    }

    private List GetArray(final JsonReader reader) throws Exception {

        final List list = new ArrayList();

        while (reader.hasNext()) {

            // Null items are dropped, so [null, {}, 5] becomes a one-element list holding "5".
            Object object = GetParsedObject(reader);

            if (object != null) {

                list.add(object);

            } else {

                EMDebug._E(this.getClass().getName(), "Array item is null!");

            }

        }

        return list;

    }

}
