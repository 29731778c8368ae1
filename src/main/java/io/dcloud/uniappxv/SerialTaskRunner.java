/*
 * Runs queued RenderTasks one after another. schedule hands a single drain pass to the executor
 * function, and drain polls the concurrent queue until it is empty. The scheduled flag keeps at
 * most one pass pending, and the draining flag keeps passes from overlapping.
 */
package io.dcloud.uniappxv;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SerialTaskRunner {
    public final Function1<RenderTask, Unit> executor;
    public final ConcurrentLinkedQueue<RenderTask> pending;
    public final AtomicBoolean scheduled;
    public final AtomicBoolean draining;

    public SerialTaskRunner(final Function1<RenderTask, Unit> executor) {
        super();
        this.executor = executor;
        this.pending = new ConcurrentLinkedQueue<>();
        this.scheduled = new AtomicBoolean(false);
        this.draining = new AtomicBoolean(false);
    }

    public static final void drainRunner(final SerialTaskRunner runner) {
        runner.drain();
    }

    // Hands a single drain pass to the executor unless one is already scheduled.
    public final void schedule() {
        if (!this.scheduled.compareAndSet(false, true)) {
            return;
        }
        this.executor.invoke((RenderTask) () -> drainRunner(this));
    }

    public final void drain() {
        // A second drain started while one is running returns at once; the running pass keeps
        // polling and picks up the new tasks.
        if (!this.draining.compareAndSet(false, true)) {
            return;
        }
        try {
            while (true) {
                RenderTask task = this.pending.poll();
                if (task == null) {
                    break;
                }
                task.run();
            }
        } finally {
            // A task that throws ends the loop, but the flags still reset here. Tasks queued after
            // the last poll would otherwise wait, so a new pass is scheduled for them.
            this.draining.set(false);
            this.scheduled.set(false);
            if (!this.pending.isEmpty()) {
                this.schedule();
            }
        }
    }
}
