package mobi.zennotix.utils;

import android.os.AsyncTask;

import mobi.zennotix.api.utils.Utils;

/**
 * Forwards to Utils.executeParallel in the api package. The generic parameters tie the returned
 * task's types to those of the task passed in, so callers keep their types without a cast.
 */
public class TaskUtils {

    /**
     * Executes an {@link AsyncTask} in parallel, see {@link Utils#executeParallel(AsyncTask, Object[])}.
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

        // The varargs array is passed on as it is, not wrapped in a new array.
        return Utils.executeParallel(asyncTaskToExecute, parameters);
    }
}
