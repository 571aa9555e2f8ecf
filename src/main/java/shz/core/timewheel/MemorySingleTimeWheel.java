/*
 * Backs the base wheel with an in-memory tree of per-slot queues. offer appends a payload to its
 * slot's queue, creating the queue on first use. The wheel thread's execute removes a slot's queue
 * and hands its iterator to the subclass on workExecutor.
 */
package shz.core.timewheel;

import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import shz.core.ThreadHelp;
import shz.core.queue.LLinkedQueue;
import shz.core.st.bst.ixx.ILRedBlackBST;

/**
 * 内存模式的单时间轮，实现简单
 */
public abstract class MemorySingleTimeWheel<T> extends SingleTimeWheel<T> {

    public MemorySingleTimeWheel(String threadName, int slotSeconds, Executor workExecutor) {
        super(threadName, slotSeconds);
        this.workExecutor = workExecutor;
    }

    public MemorySingleTimeWheel(int slotSeconds) {
        super(slotSeconds);
        // The default work pool is a fixed daemon pool named after the wheel thread, with a
        // bounded work queue.
        workExecutor = ThreadHelp.getExecutor(ThreadHelp.TPConfig.of(threadName + "- WorkExecutor")
                .tpType(ThreadHelp.TPType.FIXED_THREAD_POOL).daemon(true)
                .workQueue(new LinkedBlockingQueue<>(134217728)));
    }

    public MemorySingleTimeWheel() {
        this(2);
    }


    /**
     * 各槽位对应的任务队列
     */
    ILRedBlackBST<LLinkedQueue<T>> queues = ILRedBlackBST.of(-1, null);


    @Override
    protected final boolean acceptable() {//超过空间，就说明有队列！！！
        // The base loop waits whenever this returns false, so the wheel ticks only while the tree
        // holds more than one entry.
        return queues.size() > 1;
    }

    private final Executor workExecutor;

    @Override
    protected final void execute(int slot) {
        LLinkedQueue<T> queue = queues.get(slot);
        if (queue != null) {
            // Deleting before dispatch makes later offers to this slot start a new queue.
            queues.delete(slot);
            workExecutor.execute(() -> this.execute(queue.iterator()));
        }
    }

    protected abstract void execute(Iterator<T> payloads);

    @Override
    protected final void offer(int slot, T t) {
        // Double-checked under this monitor so that concurrent offers to a new slot share one
        // queue.
        if (queues.get(slot) == null) {
            synchronized (this) {
                if (queues.get(slot) == null) {
                    queues.put(slot, LLinkedQueue.of());
                }
            }
        }
        LLinkedQueue<T> queue;
        if ((queue = queues.get(slot)) != null) synchronized (this) {//LLinkedQueue links its nodes with no lock
            queue.offer(t);
        }
    }
}
