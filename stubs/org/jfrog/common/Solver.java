package org.jfrog.common;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's common library: runs tasks at once and takes the first non-null result.
 */
public class Solver {
    private final Executor executor;

    Solver(Executor executor) {
        this.executor = executor;
    }

    /**
     * @return the first non-null result, or empty when no task gives one within the timeout
     */
    public <T> Optional<T> solve(List<? extends Callable<T>> tasks, Duration timeout) {
        ExecutorCompletionService<T> completion = new ExecutorCompletionService<>(executor);
        List<Future<T>> futures = tasks.stream().map(completion::submit).toList();
        long deadline = System.nanoTime() + timeout.toNanos();
        try {
            for (int i = 0; i < futures.size(); i++) {
                Future<T> done = completion.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (done == null) {
                    break;
                }
                try {
                    T result = done.get();
                    if (result != null) {
                        return Optional.of(result);
                    }
                } catch (ExecutionException e) {
                    // a failed task gives no result
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            futures.forEach(f -> f.cancel(true));
        }
        return Optional.empty();
    }
}
