/*
 * Builds an Error whose own stack is empty and whose cause chain carries thread dumps, one
 * Throwable per captured thread, each named after its thread and showing that thread's stack
 * trace. captureMainThread dumps only the main looper's thread. captureThreads dumps the main
 * thread plus threads filtered by name prefix, orders them through a TreeMap and chains them so
 * the main thread comes first. ThreadSnapshot holds a name and a stack taken at one moment, and
 * its inner ThreadStackThrowable presents them as a Throwable.
 */
package com.norreren.sdk;

import android.os.Looper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class AnrError extends Error {
    static Object sink;

    static AnrError captureMainThread() {
        Thread thread = Looper.getMainLooper().getThread();
        StackTraceElement[] stackTrace = thread.getStackTrace();
        String name = thread.getName();
        ThreadSnapshot snapshot = new ThreadSnapshot(name, stackTrace);
        FullSdk$Tracer.trace("");
        return new AnrError(snapshot.new ThreadStackThrowable(null));
    }

    /**
     * str is a thread-name prefix and z also keeps threads whose stack is empty; the main thread
     * is kept regardless of both.
     */
    static AnrError captureThreads(String str, boolean z) {
        sink = null;
        final Thread mainThread = Looper.getMainLooper().getThread();
        // The main thread sorts last, so it heads the cause chain built below.
        TreeMap treeMap = new TreeMap(new Comparator<Thread>() {
            static Object sink;

            public final int compare(Thread thread, Thread thread2) {
                FullSdk$Tracer.trace("");
                if (thread == thread2) {
                    return 0;
                }
                sink = this;
                Thread thread3 = mainThread;
                if (thread == thread3) {
                    return 1;
                }
                if (thread2 == thread3) {
                    return -1;
                }
                // Other threads sort by name in reverse. With main M and threads named A and B the
                // map order is B, A, M, and the chain read from the error downward is M, A, B. Two
                // distinct threads with equal names compare as 0, so the map keeps a single entry
                // for them.
                return thread2.getName().compareTo(thread.getName());
            }
        });
        for (Map.Entry next : Thread.getAllStackTraces().entrySet()) {
            if (next.getKey() == mainThread || (((Thread) next.getKey()).getName().startsWith(str) && (z || ((StackTraceElement[]) next.getValue()).length > 0))) {
                treeMap.put(next.getKey(), next.getValue());
            }
        }
        ThreadSnapshot.ThreadStackThrowable th = null;
        // Each snapshot wraps the previous one as its cause, so the last map entry becomes the
        // outermost; th stays null only if no thread passed the filter.
        for (Map.Entry entry : (Set<Map.Entry>) treeMap.entrySet()) {
            th = new ThreadSnapshot(((Thread) entry.getKey()).getName(), (StackTraceElement[]) entry.getValue()).new ThreadStackThrowable(th);
        }
        FullSdk$Tracer.trace("");
        return new AnrError(th);
    }

    private AnrError(ThreadSnapshot.ThreadStackThrowable th) {
        super(FullSdk$StringDecoder.decode("", 672172025), th);
    }

    /**
     * Skipping the native capture leaves this error's own trace empty, so a report shows only the
     * captured threads in its causes.
     */
    public final Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    static final class ThreadSnapshot implements Serializable {
        final String threadName;
        final StackTraceElement[] stackTrace;

        private ThreadSnapshot(String str, StackTraceElement[] stackTraceElementArr) {
            this.threadName = str;
            this.stackTrace = stackTraceElementArr;
        }

        final class ThreadStackThrowable extends Throwable {
            final ThreadSnapshot owner;

            private ThreadStackThrowable(ThreadStackThrowable th) {
                super(ThreadSnapshot.this.threadName, th);
                this.owner = ThreadSnapshot.this;
            }

            public final Throwable fillInStackTrace() {
                // Called from the super constructor, before owner is assigned.
                setStackTrace(ThreadSnapshot.this.stackTrace);
                return this;
            }
        }
    }
}
