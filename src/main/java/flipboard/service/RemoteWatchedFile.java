package flipboard.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import flipboard.io.NetworkManager;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * A file on the server (config.json, services.json, the ad-block list, the RSS template): a name
 * resolves to {@code <flap_baseurl>config/<name>}, a full URL is used as is. The bytes are kept
 * on disk; each new download is announced on {@link #observeUpdates()} and to the observers.
 */
public class RemoteWatchedFile {

    /** Told of the file's content, or why there is none. */
    public interface Observer {
        void onRemoteFileLoaded(String remote, byte[] data, boolean downloadHit);

        void onRemoteFileFailed(String msg);

        void onRemoteFileMaintenance(String msg);
    }

    private final String name;
    private final SerializedSubject<RemoteWatchedFile, RemoteWatchedFile> updates = PublishSubject.<RemoteWatchedFile>create().toSerialized();
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private final AtomicBoolean refreshedOnce = new AtomicBoolean();

    RemoteWatchedFile(String name) {
        this.name = name;
    }

    public String getUrl() {
        return name.contains("://") ? name : FlapClient.baseUrl() + "config/" + name;
    }

    /** Where the last downloaded copy is kept. */
    public File getFile() {
        File dir = new File(FlipboardManager.getAppContext().getFilesDir(), "remote");
        dir.mkdirs();
        return new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /**
     * The kept copy (a newer one is then fetched in the background once per run), else the file
     * downloaded now; null when there is neither.
     */
    public byte[] getBytes() {
        byte[] bytes = readCache();
        if (bytes == null) {
            return download();
        }
        if (refreshedOnce.compareAndSet(false, true)) {
            refresh();
        }
        return bytes;
    }

    /** Emits this file after each new download. */
    public Observable<RemoteWatchedFile> observeUpdates() {
        return updates.asObservable();
    }

    /** Downloads the file again in the background. */
    public void refresh() {
        refreshedOnce.set(true);
        FlipboardManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    void addObserver(Observer observer) {
        observers.add(observer);
        byte[] cached = readCache();
        if (cached != null) {
            observer.onRemoteFileLoaded(name, cached, false);
        }
        refresh();
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    private byte[] readCache() {
        File file = getFile();
        if (!file.exists()) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    private synchronized byte[] download() {
        Request request = NetworkManager.newRequestBuilder().url(getUrl()).build();
        try (Response response = NetworkManager.getHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.code() == 503) {
                for (Observer observer : observers) {
                    observer.onRemoteFileMaintenance(response.message());
                }
                return null;
            }
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + getUrl());
            }
            byte[] bytes = body.bytes();
            File file = getFile();
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("can't write " + file);
            }
            // Copies derived from the old version (kept beside it as <name>_<suffix>) are stale.
            File[] derived = file.getParentFile().listFiles();
            for (File f : derived != null ? derived : new File[0]) {
                if (f.getName().startsWith(file.getName() + "_")) {
                    f.delete();
                }
            }
            for (Observer observer : observers) {
                observer.onRemoteFileLoaded(name, bytes, true);
            }
            updates.onNext(this);
            return bytes;
        } catch (IOException e) {
            FlipboardManager.logger.warn("remote file %s: %s", name, e);
            for (Observer observer : observers) {
                observer.onRemoteFileFailed(String.valueOf(e.getMessage()));
            }
            return null;
        }
    }
}
