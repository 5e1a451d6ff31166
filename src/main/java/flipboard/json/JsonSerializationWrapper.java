/*
 * One shared Gson instance serves every method, and byte and stream input is decoded as UTF-8.
 * writeToFile writes a sibling temporary file first and moves it over the target only once the
 * JSON is fully written.
 */
package flipboard.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * JSON (de)serialization of the model classes, through Gson. Reads return null for content that
 * cannot be read or bound; fromBytes lets a parse failure propagate to its caller.
 */
public class JsonSerializationWrapper {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Prepares the serializer for the given classes up front, so that their first (de)serialization
     * does not pay for the reflection.
     */
    public static void registerClasses(Class<?>... classes) {
        for (Class<?> c : classes) {
            // The adapter is dropped here, but Gson caches it for later calls.
            gson.getAdapter(c);
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static void toJson(Object object, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, UTF8);
        gson.toJson(object, writer);
        // The writer buffers its output, so this flush pushes it into the stream. The stream is
        // left open for the caller, who owns it.
        writer.flush();
    }

    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        if (json == null) {
            return null;
        }
        return fromJson(new String(json, UTF8), type);
    }

    public static <T> T fromJson(Reader reader, Type type) {
        // Unlike the String overload, this one does not catch anything, so parse errors reach the
        // caller.
        return gson.fromJson(reader, type);
    }

    public static <T> T fromBytes(byte[] json, Type type) {
        return gson.fromJson(new String(json, UTF8), type);
    }

    public static <T> T fromStream(InputStream in, Type type) {
        return gson.fromJson(new InputStreamReader(in, UTF8), type);
    }

    public static <T> T readFromFile(File file, Class<T> type) {
        if (file == null || !file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return fromStream(in, type);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static boolean writeToFile(Object object, File file) {
        // For example, sections/abc.json is first written as sections/abc.json.tmp.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            toJson(object, out);
        } catch (IOException e) {
            // After a failed write the partial file is deleted and the old file is left untouched.
            tmp.delete();
            return false;
        }
        // Only now is the old file replaced, so a reader sees either the old JSON or the new JSON,
        // never half of it.
        return tmp.renameTo(file);
    }
}
