// Stand-in for the ArcGIS Runtime SDK's settable future, written from the app's callers (the stand-in's classes complete it).
package com.esri.arcgisruntime.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SettableListenableFuture<V> implements ListenableFuture<V> {

    private final List<Runnable> listeners = new ArrayList<>();
    private boolean done;
    private boolean cancelled;
    private V value;
    private Throwable failure;

    /** A future that already holds the value. */
    public static <V> ListenableFuture<V> completed(V value) {
        SettableListenableFuture<V> future = new SettableListenableFuture<>();
        future.set(value);
        return future;
    }

    /** Runs the work now and hands back a future holding its result or its failure. */
    public static <V> ListenableFuture<V> run(java.util.concurrent.Callable<V> work) {
        SettableListenableFuture<V> future = new SettableListenableFuture<>();
        try {
            future.set(work.call());
        } catch (Exception e) {
            future.setException(e);
        }
        return future;
    }

    public boolean set(V value) {
        return complete(value, null, false);
    }

    public boolean setException(Throwable failure) {
        return complete(null, failure, false);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(null, null, true);
    }

    private boolean complete(V value, Throwable failure, boolean cancel) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) return false;
            this.value = value;
            this.failure = failure;
            this.cancelled = cancel;
            this.done = true;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
            notifyAll();
        }
        for (Runnable r : toRun) dispatch(r);
        return true;
    }

    @Override
    public void addDoneListener(Runnable listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        dispatch(listener);
    }

    /** Runs on the calling thread if it is the main one (or there is none), else posts to the main looper. */
    /** Runs r later on the main thread (at once where there is no main looper). */
    public static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) r.run();
        else new Handler(main).post(r);
    }

    public static void dispatch(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null || main.getThread() == Thread.currentThread()) r.run();
        else new Handler(main).post(r);
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized V get() throws InterruptedException, ExecutionException {
        while (!done) wait();
        return result();
    }

    @Override
    public synchronized V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!done) {
            long left = end - System.nanoTime();
            if (left <= 0) throw new TimeoutException();
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private V result() throws ExecutionException {
        if (cancelled) throw new CancellationException();
        if (failure != null) throw new ExecutionException(failure);
        return value;
    }
}
