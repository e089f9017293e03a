package com.netease.unisdk.ngvoice2.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the voice module's network and file work off the caller's thread. */
public class TaskExecutor {
    /**
     * A cached pool has no queue and no thread limit. Tasks may run at the same time and in any
     * order.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void executeTask(Runnable task) {
        sExecutor.execute(task);
    }
}
