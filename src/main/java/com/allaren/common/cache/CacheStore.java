package com.allaren.common.cache;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start-up preload registry: a loader runs once in the background and its value waits under an
 * integer handle until a screen picks it up. Listeners are called on the main thread, at once when
 * the value is already there.
 */
public class CacheStore {

    public interface Listener<T> {
        void onLoaded(T value);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final SparseArray<Entry> entries = new SparseArray<>();
    private static int nextId = 0;

    private static class Entry {
        boolean loaded;
        Object value;
        Listener listener;
    }

    /**
     * Starts the loader on a background thread and returns its handle (never negative).
     */
    public static synchronized int preload(final Callable<?> loader) {
        final int id = nextId++;
        final Entry entry = new Entry();
        entries.put(id, entry);
        executor.execute(() -> {
            Object value = null;
            try {
                value = loader.call();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final Object result = value;
            mainHandler.post(() -> deliver(id, entry, result));
        });
        return id;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(int id, Entry entry, Object value) {
        Listener listener;
        synchronized (CacheStore.class) {
            // A removed or cleared handle drops its late value.
            if (entries.get(id) != entry) {
                return;
            }
            entry.loaded = true;
            entry.value = value;
            listener = entry.listener;
        }
        if (listener != null && value != null) {
            listener.onLoaded(value);
        }
    }

    public static synchronized boolean contains(int id) {
        return entries.get(id) != null;
    }

    public static synchronized void clear() {
        entries.clear();
    }

    /**
     * The listener gets the value once it is loaded, or at once if it already is; a null value is
     * never delivered.
     */
    @SuppressWarnings("unchecked")
    public static <T> void addListener(int id, Listener<T> listener) {
        Object value;
        synchronized (CacheStore.class) {
            Entry entry = entries.get(id);
            if (entry == null) {
                return;
            }
            entry.listener = listener;
            if (!entry.loaded) {
                return;
            }
            value = entry.value;
        }
        if (value != null) {
            listener.onLoaded((T) value);
        }
    }

    public static synchronized void removeListener(int id) {
        Entry entry = entries.get(id);
        if (entry != null) {
            entry.listener = null;
        }
    }

    /**
     * Drops the handle and its value; a load still running is discarded when it finishes.
     */
    public static synchronized void remove(int id) {
        entries.remove(id);
    }
}
