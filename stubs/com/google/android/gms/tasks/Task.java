/* Stand-in for Google Play services' Wear Data Layer: the real client needs the Play services app and a paired device. */
package com.google.android.gms.tasks;

/** A finished task: the stand-in data layer completes every call at once. */
public final class Task<T> {
    final T result;
    final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /**
     * This runs the work immediately and keeps any exception it throws; Play services' Task has no
     * such factory.
     */
    public static <T> Task<T> of(Callable<T> work) {
        try {
            return new Task<>(work.call(), null);
        } catch (Exception error) {
            return new Task<>(null, error);
        }
    }

    public interface Callable<T> { T call() throws Exception; }
}
