/*
 * Batches view and click events per key and id, folds them into a running total after a 500 ms
 * delay on the supplied Handler, and posts a Report with the key's summed total. getInstance must
 * run first because it creates the shared lock, and init must set the handler before any record
 * call. Every change to the counters map happens under the lock; flush tasks run on the handler's
 * thread.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class ViewCounter {
	private static ViewCounter instance;
	private static String tag = ViewCounter.class.getSimpleName();

	Handler handler;
	int what;
	static Object lock;
	/**
	 * Not read anywhere; the flush delay used in scheduling is the literal 500 ms.
	 */
	public static int flushDelayMs = 1000;
	/**
	 * Maps key to id to Counter; inner maps are created on the first record for a key and dropped
	 * by removeCounters or clearAll.
	 */
	private HashMap<String, HashMap<Integer,Counter>> counters = new HashMap<String, HashMap<Integer,Counter>>();

	/**
	 * total holds views folded in by earlier flushes, views and clicks count events since the last
	 * flush, and pending is true while a FlushTask for this counter is queued.
	 */
	public static class Counter {

		public int total;
        public int views;
        public int clicks;
        public boolean pending;
	}

	public static class Report {
		public String key;
		public int total;
	}

	class FlushTask implements Runnable {
		int id;
		String key;

		public FlushTask(int id, String key) {
			this.id = id;
			this.key = key;
		}

		/**
		 * Example: views 3 and clicks 1 add 3 to total and reset both counts; views 1 and clicks 2
		 * remove the counter, so its earlier total drops out of the reported sum.
		 */
		@Override
		public void run() {
		    synchronized (lock) {
                HashMap<Integer, Counter> container = counters.get(key);
                if(container == null)
                    return;
                Counter counter = container.get(id);
                if(counter == null)
                    return;
                //reset views&clicks

                //more clicks than views: drop the counter
                if(counter.views - counter.clicks < 0) {
                    counter.total = 0;
                    counter.views = 0;
                    counter.clicks = 0;
                    container.remove(id);
                } else {
                    //valid counters: update total
                    counter.total += counter.views;

                    counter.views = 0;
                    counter.clicks = 0;
                }
                counter.pending = false;

                //report the new total

                Report report = new Report();
                report.key = key;
                // Computed after the reset or removal, so the report reflects this flush; getTotal
                // relies on the lock held here, since it takes none itself.
                report.total = getTotal(key);

                Message msg = Message.obtain();
                msg.what = what;
                msg.obj = report;
                handler.sendMessage(msg);
            }
		}
	}

	public static ViewCounter getInstance() {
		if (instance == null) {
			instance = new ViewCounter();
			lock = new Object();
		}

		return instance;
	}

	/**
	 * Sums total over every id under key, giving 0 for an unknown key. It is unsynchronized, so a
	 * caller outside FlushTask reads without the lock.
	 */
	public int getTotal(String key) {
		int total = 0;

		HashMap<Integer,Counter> container = counters.get(key);
		if(container == null)
		    return total;
        Iterator<Entry<Integer,Counter>> iterator = container.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer,Counter> entry = iterator.next();
            Counter counter = entry.getValue();
            total += counter.total;
        }

		return total;
	}

	public void recordView(int id, String key) {
        synchronized (lock) {
            HashMap<Integer, Counter> container = counters.get(key);
            if(container == null) {
                container = new HashMap<Integer, Counter>();
                counters.put(key, container);
            }
            Counter counter = container.get(id);
            if(counter == null) {
                counter = new Counter();
                container.put(id, counter);
            }
            counter.views++;

            //schedule task if necessary
            if(!counter.pending) {
                handler.postDelayed(new FlushTask(id, key), 500);
                counter.pending = true;
            }
        }
	}

	public void init(Context context, Handler handler,int what) {
		this.handler = handler;
		this.what = what;
    }

	/**
	 * Clears under the lock; pending FlushTasks then find no container and return without
	 * reporting.
	 */
	public void clearAll() {
		synchronized (lock) {
			counters.clear();
		}
	}

	public void recordClick(int id, String key) {
        synchronized (lock) {
            HashMap<Integer, Counter> container = counters.get(key);
            if(container == null) {
                container = new HashMap<Integer, Counter>();
                counters.put(key, container);
            }
            Counter counter = container.get(id);
            if(counter == null) {
                counter = new Counter();
                container.put(id, counter);
            }
            counter.clicks++;

            //schedule task if necessary
            if(!counter.pending) {
                handler.postDelayed(new FlushTask(id, key), 500);
                counter.pending = true;
            }
        }
	}

	/**
	 * Queued tasks for this key then find no container and return without a report, as after
	 * clearAll.
	 */
	public void removeCounters(String subKey) {
		synchronized (lock) {
			HashMap<Integer,Counter> container = counters.get(subKey);
			if(container != null) {
				counters.remove(subKey);
			}
		}
	}
}
