/*
 * Starts threads on behalf of callers from one long-lived daemon factory thread, so each new
 * thread takes its group and inherited settings from that thread rather than from the caller. A
 * caller hands its request to the factory through one synchronous queue and then waits for the
 * started thread on a second one. Neither queue holds anything, so each put waits until the other
 * side takes it. The single instance is created lazily; its factory thread starts in the
 * constructor and loops for the life of the process.
 */
package org.welrano.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

public class LowThreadFactory implements Runnable {

    private static LowThreadFactory instance;
    private Thread thread;
    private BlockingQueue<ThreadInfo> requests = new SynchronousQueue<ThreadInfo>();
    private BlockingQueue<Thread> responses = new SynchronousQueue<Thread>();

    private class ThreadInfo {

        public final Runnable runnable;
        public final String name;
        public final boolean isDaemon;

        public ThreadInfo(Runnable runnable, String name, boolean isDaemon) {
            this.runnable = runnable;
            this.name = name;
            this.isDaemon = isDaemon;
        }
    }

    private LowThreadFactory() {
        thread = new Thread(this);
        thread.setName("LowThreadFactory");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Synchronized so that concurrent first calls still create only one factory thread.
     */
    public static synchronized LowThreadFactory getInstance() {
        if (instance == null) {
            instance = new LowThreadFactory();
        }
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            try {
                ThreadInfo info = requests.take();
                // Create the thread from this factory thread.
                Thread t = new Thread(info.runnable);
                t.setName(info.name);
                t.setDaemon(info.isDaemon);
                t.start();
                responses.put(t);
            } catch (InterruptedException e) {
                // Keep serving requests.
            }
        }
    }

    /**
     * Synchronized so only one request is in flight at a time; two callers could otherwise each
     * receive the thread started for the other.
     */
    public synchronized Thread createThread(Runnable runnable, String name, boolean daemon) {
        try {
            ThreadInfo info = new ThreadInfo(runnable, name, daemon);
            requests.put(info);
        } catch (InterruptedException ex) {
            throw new InternalError();
        }
        // Once the request is handed over, the factory blocks until its thread is taken, so it is
        // taken even when this caller is interrupted; the interrupt is kept for the caller.
        boolean interrupted = false;
        while (true) {
            try {
                Thread result = responses.take();
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return result;
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
    }
}
