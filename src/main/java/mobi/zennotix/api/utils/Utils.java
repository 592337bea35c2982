/*
 * Static helpers that start an AsyncTask on one of its two shared executors, so the caller chooses
 * explicitly between running tasks at the same time on the thread pool or one after another on the
 * serial queue.
 */
package mobi.zennotix.api.utils;

import android.os.AsyncTask;

public class Utils {

    /**
     * Executes an {@link AsyncTask} in parallel.
     *
     * @param asyncTaskToExecute the {@link AsyncTask} to execute in parallel.
     * @param parameters         the parameters the {@link AsyncTask} needs.
     * @param <Params>           the params to use in the {@link AsyncTask}.
     * @param <Progress>         the progress to use in the {@link AsyncTask}.
     * @param <Result>           the result to use in the {@link AsyncTask}.
     * @return the {@link AsyncTask} that was executed.
     */
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(
            AsyncTask<Params, Progress, Result> asyncTaskToExecute, Params... parameters) {

        // THREAD_POOL_EXECUTOR lets this task overlap with other tasks started the same way. The
        // same task object is returned so the caller can keep it, for example to cancel it or wait
        // on its result.
        return asyncTaskToExecute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
    }

    /**
     * Executes an {@link AsyncTask} sequentially.
     *
     * @param asyncTaskToExecute the {@link AsyncTask} to execute sequentially.
     * @param parameters         the parameters the {@link AsyncTask} needs.
     * @param <Params>           the params to use in the {@link AsyncTask}.
     * @param <Progress>         the progress to use in the {@link AsyncTask}.
     * @param <Result>           the result to use in the {@link AsyncTask}.
     * @return the {@link AsyncTask} that was executed.
     */
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeSequentially(
            AsyncTask<Params, Progress, Result> asyncTaskToExecute, Params... parameters) {

        // SERIAL_EXECUTOR queues the task behind every earlier serially run task in the process,
        // so these tasks run one at a time in start order.
        return asyncTaskToExecute.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, parameters);
    }

}
