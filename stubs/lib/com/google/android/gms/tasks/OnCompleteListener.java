/*
 * Stand-in for the Play services Tasks API, which no registry here serves: the callback a Task
 * calls once it has completed. Written from its one caller (AbstractActivity).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
