// Stand-in for the ArcGIS Runtime SDK class Job, written from the app's callers.
package com.esri.arcgisruntime.concurrent;

import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A job runs {@link #execute()} when started; the subclass ends it, at once or later from any thread,
 * with {@link #done(ArcGISRuntimeException)} (null for success). Listeners run as the futures' do.
 */
public abstract class Job {

    public enum Status {
        NOT_STARTED,
        STARTED,
        /**
         * PAUSED and CANCELING are never set here, since there is no pause or cancel, both of
         * which the SDK's Job offers.
         */
        PAUSED,
        SUCCEEDED,
        FAILED,
        CANCELING
    }

    private final SettableListenableFuture<Void> finished = new SettableListenableFuture<>();
    private final List<Runnable> progressListeners = new ArrayList<>();
    private volatile Status status = Status.NOT_STARTED;
    private volatile ArcGISRuntimeException error;
    /**
     * Kept but never exposed here, whereas the SDK's Job has getProgress.
     */
    private volatile int progress;

    public Status getStatus() {
        return status;
    }

    public ArcGISRuntimeException getError() {
        return error;
    }

    public boolean start() {
        synchronized (this) {
            if (status != Status.NOT_STARTED) return false;
            status = Status.STARTED;
        }
        fire(progressListeners);
        execute();
        return true;
    }

    /** The job's work; it must end with {@link #done(ArcGISRuntimeException)}. */
    protected abstract void execute();

    protected void setProgress(int progress) {
        this.progress = progress;
        fire(progressListeners);
    }

    protected void done(ArcGISRuntimeException failure) {
        synchronized (this) {
            if (status == Status.SUCCEEDED || status == Status.FAILED) return;
            error = failure;
            if (failure == null) progress = 100;
            status = failure == null ? Status.SUCCEEDED : Status.FAILED;
        }
        fire(progressListeners);
        finished.set(null);
    }

    public void addJobDoneListener(Runnable listener) {
        finished.addDoneListener(listener);
    }

    public void addProgressChangedListener(Runnable listener) {
        synchronized (this) {
            progressListeners.add(listener);
        }
    }

    private void fire(List<Runnable> listeners) {
        List<Runnable> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (Runnable r : copy) SettableListenableFuture.dispatch(r);
    }
}
