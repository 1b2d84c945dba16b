// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which Maven Central does
// not serve: an already completed result that hands itself to its listeners.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final boolean successful;

    Task(T result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public static <T> Task<T> completed(T result) {
        // A null result counts as failure here, unlike Play services, where null still succeeds.
        return new Task<>(result, result != null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
