/*
 * Stand-in for the Play services Tasks API, which no registry here serves: the outcome of an
 * operation, a result or an exception. This stand-in's tasks are already complete when handed
 * out, so a listener is called at once on the caller's thread.
 */
package com.google.android.gms.tasks;

public class Task<T> {

    private final T mResult;
    private final Exception mException;

    public Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    /**
     * Gives the result even for a failed task, where Play services throws
     * RuntimeExecutionException.
     */
    public T getResult() {
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
