/*
 * Runs print jobs one at a time on a daemon thread. New jobs go into waitingQueue; the loop moves
 * the head into processingQueue and hands it to PrintService.print. The callback then either drops
 * the job and wakes the loop, or puts it back at the front of waitingQueue. Between passes the
 * loop sleeps for a minute, and addPrintTask, a successful print and printAll interrupt that sleep
 * so work happens sooner. The callbacks and public methods lock the PrintThread instance while
 * changing the queues.
 */
package io.snappy.common.service.print;

import android.content.Context;
import android.content.Intent;

import io.snappy.common.service.PrintService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PrintThread extends Thread {

    /**
     * Broadcast action sent each time a job completes successfully.
     */
    public static final String PRINT_THREAD_DATA_CHANGE = "printThreadDataChange";

    private Context context;

    private boolean terminated = false;

    /**
     * True while a job is with PrintService, and it blocks starting another job until a callback,
     * clearPrintTasks, printAll or terminate resets it.
     */
    private volatile boolean inProgress = false;

    private LinkedList<PrintDelegate> waitingQueue = new LinkedList<>();
    private LinkedList<PrintDelegate> processingQueue = new LinkedList<>();

    public PrintThread(Context c) {
        super();
        context = c;
        setDaemon(true);
    }

    @Override
    public void run() {
        while(!terminated) {
            try {
                synchronized (this) {
                    // Each pass starts at most one job, and only when none is outstanding.
                    if(!waitingQueue.isEmpty() && !inProgress) {
                        final PrintDelegate item = waitingQueue.poll();
                        if(item != null) {
                            processingQueue.add(item);
                            inProgress = true;
                            PrintService.print(context, item, new PrintCallback() {
                                @Override
                                public void onSuccess() {
                                    synchronized (PrintThread.this) {
                                        inProgress = false;
                                        processingQueue.remove(item);
                                        broadCastDataChange();
                                        PrintThread.this.interrupt();
                                    }
                                }

                                @Override
                                public void onError(String reason) {
                                    synchronized (PrintThread.this) {
                                        inProgress = false;
                                        // remove returns false when clearPrintTasks has emptied
                                        // the queues in the meantime, so a cleared job is not
                                        // queued again.
                                        boolean stillQueued = processingQueue.remove(item);
                                        // The failed job goes back to the front, so it is retried
                                        // before newer jobs, at the next poll or printAll (waking
                                        // the thread here would retry at once, over and over).
                                        if (stillQueued) {
                                            waitingQueue.offerFirst(item);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {

            }

            try {
                // Sixty seconds is the fallback poll; an interrupt that arrives outside the sleep
                // stays pending, so the next sleep ends at once.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {

            }
        }
    }

    public synchronized void addPrintTask(PrintDelegate delegate) {
        waitingQueue.offer(delegate);
        // The interrupt cuts the current sleep short, so the new job starts without the one-minute
        // wait.
        interrupt();
    }

    public synchronized void clearPrintTasks() {
        inProgress = false;
        waitingQueue.clear();
        processingQueue.clear();
    }

    /**
     * Resets inProgress and wakes the loop, so the head of waitingQueue, such as a job requeued by
     * onError, is sent now.
     */
    public synchronized void printAll() {
        inProgress = false;
        interrupt();
    }

    /**
     * The interrupt ends the sleep, and the loop then sees terminated and exits; all queued jobs
     * are discarded.
     */
    public void terminate() {
        inProgress = false;
        terminated = true;
        clearPrintTasks();
        interrupt();
    }

    /**
     * Returns a copy that lists the waiting jobs first, then those being processed.
     */
    public synchronized List<PrintDelegate> getPrintTasks() {
        List<PrintDelegate> tasks = new ArrayList<>(waitingQueue);
        tasks.addAll(processingQueue);
        return tasks;
    }

    private void broadCastDataChange() {
        Intent intent = new Intent();
        intent.setAction(PRINT_THREAD_DATA_CHANGE);
        context.sendBroadcast(intent);
    }
}
