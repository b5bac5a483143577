/*
 * Loads bitmaps on background task queues, keeps results in soft-referenced memory caches and
 * delivers them to queued callbacks. Caches and pending-task maps are split per BitmapTransform,
 * with null meaning untransformed, so one URL is cached once per transform. A LoadTask first asks
 * the local ImageCache; on a miss it hands its callback chain to a new task that uses
 * NetworkImageLoader. Successful results reach deliver through mainHandler, and deliver returns
 * the callback nodes and the task to their pools. Every shown access to the shared maps and pools
 * holds lock.
 */
package com.lanvafen.v8launcher;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class ImageLoader {

    private static final int MSG_DELIVER = 0x10000;

    /**
     * This handler is bound to the main looper, so deliver runs on the UI thread for every
     * successful load.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_DELIVER:
                    deliver((LoadTask) msg.obj);
                    break;
            }
        }
    };

    static {
        // Configures both named TaskExecutor queues before any task is submitted; network loads
        // use web_image_task, which gets the higher limit.
        TaskExecutor.setMaxThreads("image_task", 2);
        TaskExecutor.setMaxThreads("web_image_task", 5);
    }

    private static ReentrantLock lock = new ReentrantLock();
    private static final HashMap<String, SoftReference<Bitmap>> memoryCache = new HashMap<>();
    /**
     * These per-transform maps are created lazily by getCache; HashMap lookup relies on the
     * transform's equals and hashCode, so two unequal transform objects get separate maps.
     */
    private static final HashMap<BitmapTransform, HashMap<String, SoftReference<Bitmap>>> scopedCache = new HashMap<>();

    private static final LinkedList<CallbackNode> nodePool = new LinkedList<>();
    private static final LinkedList<CallbackNode> pendingNodes = new LinkedList<>();

    private static final LinkedList<LoadTask> taskPool = new LinkedList<>();
    private static final HashMap<String, LoadTask> pendingTasks = new HashMap<>();
    /**
     * Holds queued tasks keyed by URL within each transform scope; deliver removes the entry when
     * the task finishes.
     */
    private static final HashMap<BitmapTransform, HashMap<String, LoadTask>> scopedPendingTasks = new HashMap<>();

    private static HashMap<String, SoftReference<Bitmap>> getCache(BitmapTransform transform) {
        if (null == transform) {
            return memoryCache;
        }

        HashMap<String, SoftReference<Bitmap>> cache = scopedCache.get(transform);
        if (null == cache) {
            cache = new HashMap<>();
            scopedCache.put(transform, cache);
        }
        return cache;
    }

    private static HashMap<String, LoadTask> getPendingMap(BitmapTransform transform) {
        if (null == transform) {
            return pendingTasks;
        }

        HashMap<String, LoadTask> pendingMap = scopedPendingTasks.get(transform);
        if (null == pendingMap) {
            pendingMap = new HashMap<>();
            scopedPendingTasks.put(transform, pendingMap);
        }
        return pendingMap;
    }

    private static void removePending(String url, ImageLoader.BitmapTransform transform) {
        HashMap<String, ImageLoader.LoadTask> map = getPendingMap(transform);
        map.remove(url);
    }

    private static void putPending(String url, ImageLoader.BitmapTransform transform, ImageLoader.LoadTask task) {
        HashMap<String, ImageLoader.LoadTask> map = getPendingMap(transform);
        map.put(url, task);
    }

    private static void putCache(String url, BitmapTransform transform, Bitmap bitmap) {
        HashMap<String, SoftReference<Bitmap>> cache = getCache(transform);
        cache.put(url, new SoftReference<>(bitmap));
    }

    /**
     * Reuses a pooled task when one is available and links the given callback chain behind its
     * sentinel head; the shown callers hold lock.
     */
    private static LoadTask obtainTask(String url, BitmapFetcher fetcher, BitmapTransform transform, ImageLoader.CallbackNode tail) {
        LoadTask task = taskPool.poll();
        if (null == task) {
            task = new LoadTask(url, fetcher, transform, tail);
        } else {
            task.init(url, fetcher, transform, tail);
        }
        return task;
    }

    private static void recycleTask(ImageLoader.LoadTask task) {
        if (null != task) {
            task.reset();
            taskPool.addLast(task);
        }
    }

    /**
     * Runs on the main thread for successes and on the worker thread for failures and network
     * hand-offs. Callbacks fire only when bitmap is non-null, so listeners only ever run on the
     * main thread.
     */
    private static void deliver(LoadTask task) {
        if (null == task) {
            return;
        }

        lock.lock();
        removePending(task.key, task.transform);

        CallbackNode following;
        // The walk starts after the sentinel head; next is saved first because clear() nulls it
        // before the node is pooled.
        for (CallbackNode node = task.callbacks.next; node != null; node = following) {
            following = node.next;
            pendingNodes.remove(node);
            if (null != task.bitmap) {
                if (null != node.tagCallback) {
                    // The tag is weakly held, so a collected target arrives as null while the
                    // bitmap is still passed.
                    Object image = node.tag == null ? null : node.tag.get();
                    node.tagCallback.onTagBitmapLoaded(image, task.bitmap);
                }
                if (null != node.listener) {
                    node.listener.onBitmapLoaded(task.key, task.bitmap);
                }
            }
            node.clear();
            nodePool.addLast(node);
        }

        recycleTask(task);
        lock.unlock();
    }

    private static class CallbackNode {

        public WeakReference<Object> tag;
        public TagCallback tagCallback;
        public LoadCallback listener;
        public CallbackNode prev;
        public CallbackNode next;

        public void clear() {
            tag = null;
            tagCallback = null;
            listener = null;
            prev = null;
            next = null;
        }
    }

    /**
     * The callbacks field is a permanent sentinel whose next points at the first waiting node, so
     * reset only has to detach the chain.
     */
    private static class LoadTask extends PoolableTask {

        public String key;
        public BitmapFetcher fetcher;
        public BitmapTransform transform;
        public CallbackNode callbacks = new CallbackNode();

        public Bitmap bitmap;

        public LoadTask(String key, BitmapFetcher fetcher, BitmapTransform transform, CallbackNode tail) {
            init(key, fetcher, transform, tail);
        }

        public void reset() {
            key = null;
            fetcher = null;
            transform = null;
            bitmap = null;
            callbacks.next = null;
        }

        /**
         * Sets both the sentinel's next and the tail's prev; a null tail leaves the task with no
         * callbacks.
         */
        public void init(String key, BitmapFetcher fetcher, BitmapTransform transform, CallbackNode tail) {
            this.key = key;
            this.fetcher = fetcher;
            this.transform = transform;

            callbacks.next = tail;
            if (null != tail) {
                tail.prev = callbacks;
            }
        }

        @Override
        protected void execute() {
            // A null fetcher marks a first-stage task that reads through ImageCache; a non-null
            // fetcher performs the load itself.
            if (null == fetcher) {
                bitmap = ImageCache.getInstance().fetch(key);
                if (null == bitmap) {
                    // Not cached: hand the callbacks over to a network load task
                    String k = key;
                    BitmapTransform t = transform;
                    CallbackNode tail = callbacks.next;
                    // Detaching the chain means deliver only removes the pending entry and
                    // recycles this task, without firing or pooling the nodes.
                    callbacks.next = null;
                    ImageLoader.deliver(this);

                    lock.lock();
                    // The new task takes over the same chain and replaces the pending entry for
                    // this key.
                    LoadTask task = obtainTask(k, NetworkImageLoader.getInstance(), t, tail);
                    putPending(k, t, task);
                    TaskExecutor.submit("web_image_task", task);
                    lock.unlock();

                    return;
                }
            } else {
                bitmap = fetcher.fetch(key);
            }

            // The transform applies only to a fetched bitmap, and its result is what gets cached
            // and delivered.
            if (null != bitmap && null != transform) {
                bitmap = transform.transform(bitmap);
            }

            // Failures finish on the worker thread; a success is cached under lock and then posted
            // so its callbacks run on the main looper.
            if (null == bitmap) {
                ImageLoader.deliver(this);
            } else {
                lock.lock();
                putCache(key, transform, bitmap);
                lock.unlock();

                Message message = mainHandler.obtainMessage(MSG_DELIVER);
                message.obj = this;
                mainHandler.sendMessage(message);
            }
        }
    }

    public static interface BitmapTransform {
        Bitmap transform(Bitmap bitmap);
    }

    public static interface TagCallback {
        void onTagBitmapLoaded(Object image, Bitmap bitmap);
    }

    public static interface LoadCallback {
        void onBitmapLoaded(String url, Bitmap bitmap);
    }

    public static interface BitmapFetcher {
        Bitmap fetch(String url);
    }
}
