/*
 * Runs PoolableTasks on named queues that share one cached thread pool, with a per-queue cap on
 * workers. submit pushes onto the named queue, creating it with a limit of 2 if absent. Each
 * worker takes tasks until its queue is empty, then exits. A negative limit means no cap.
 */
package com.lanvafen.v8launcher;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor
{
    private static class TaskQueue extends LinkedList<PoolableTask>
    {
        private int maxThreads		= 2;
        private int activeThreads	= 0; // number of active threads

        public TaskQueue()
        {
            maxThreads = 2;
            activeThreads = 0;
        }

        public TaskQueue(int maxThreads)
        {
            this.maxThreads = maxThreads;
            activeThreads = 0;
        }

        /**
         * A null return ends the calling worker, so activeThreads drops with it and keeps counting
         * live workers.
         */
        public synchronized PoolableTask take()
        {
            PoolableTask task = poll();

            if (task == null) {
                activeThreads--;
            }

            return task;
        }

        /**
         * Starts workers for tasks already queued, bounded by queue size and the limit. Example:
         * limit 3, one active worker, five queued tasks gives two new workers (1 to 3). Lowering
         * the limit stops no running worker.
         */
        public synchronized void setLimit(int limit)
        {
            maxThreads = limit;
            int count = size();
            while (count > 0 && (limit < 0 || activeThreads < limit)) {
                count--;
                activeThreads++;
                executor.execute(new QueueWorker(this));
            }
        }

        public synchronized void push(PoolableTask task)
        {
            if (task == null) {
                return;
            }

            // Tasks go in and come out at the head, so the newest submitted task runs first.
            addFirst(task);

            if (maxThreads < 0 || activeThreads < maxThreads) {
                activeThreads++;

                executor.execute(new QueueWorker(this));
            }
        }
    }

    private static class QueueWorker implements Runnable
    {
        private TaskQueue queue;

        public QueueWorker(TaskQueue queue)
        {
            this.queue = queue;
        }

        @Override
        public void run()
        {
            if (queue == null) {
                return;
            }

            while (true) {
                Runnable task = queue.take();
                if (task == null) {
                    break;
                }

                task.run();
            }
        }
    }

    private static ExecutorService executor = Executors.newCachedThreadPool();

    private static HashMap<String, TaskQueue> queues = new HashMap<String, TaskQueue>();

    private static TaskQueue getQueue(String name)
    {
        TaskQueue queue = queues.get(name);
        if (queue == null) {
            queue = new TaskQueue();
            queues.put(name, queue);
        }

        return queue;
    }

    /**
     * Creating the queue here keeps a limit that is set before the first submit.
     */
    public static void setMaxThreads(String name, int max)
    {
        TaskQueue queue = queues.get(name);
        if (queue != null) {
            queue.setLimit(max);
        } else {
            queues.put(name, new TaskQueue(max));
        }
    }

    public static void submit(String pool, PoolableTask task)
    {
        getQueue(pool).push(task);
    }
}
