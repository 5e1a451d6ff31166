/*
 * Stores each key in its own file, named by the key, inside one directory, with the given
 * serializer doing the reading and writing. All three methods are synchronized on the instance, so
 * one persister never reads a file while it is writing it.
 */
package flipboard.toolbox.persist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

import flipboard.json.FlipboardSerializer;

/**
 * A {@link Persister} that keeps each key in its own file of a directory.
 */
public class DiskPersister implements Persister {

    private final File dir;
    private final FlipboardSerializer serializer;

    public DiskPersister(File dir, FlipboardSerializer serializer) {
        this.dir = dir;
        this.serializer = serializer;
    }

    private File fileFor(String key) {
        return new File(dir, key);
    }

    @Override
    public synchronized Object read(String key, Type type) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return serializer.deserialize(in, type);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public synchronized void write(String key, Object value) {
        // Creates the directory on the first write.
        dir.mkdirs();
        File file = fileFor(key);
        // Writing goes to "<key>.tmp", which is then renamed onto the key's file, so a failed
        // write leaves the previous file in place.
        File tmp = new File(dir, key + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            serializer.serialize(value, out);
        } catch (IOException e) {
            // Removes the partial temp file.
            tmp.delete();
            return;
        }
        // Runs only after try-with-resources has closed the stream.
        tmp.renameTo(file);
    }

    @Override
    public synchronized void remove(String key) {
        fileFor(key).delete();
    }
}
