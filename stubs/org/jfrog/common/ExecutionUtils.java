package org.jfrog.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's common library: runs tasks on a shared pool of daemon threads.
 */
public final class ExecutionUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "execution-utils");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutionUtils() {
    }

    public static Solver newSolver() {
        return new Solver(POOL);
    }

    public static void execute(Runnable task) {
        POOL.execute(task);
    }
}
