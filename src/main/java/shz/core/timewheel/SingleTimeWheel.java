package shz.core.timewheel;

import java.time.LocalDateTime;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import shz.core.AccessibleHelp;
import shz.core.ThreadHelp;
import shz.core.TimeHelp;

/**
 * a Hashed Wheel Timer<br/>
 * 单个时间，基于threadPool（框架内置的）
 */
public abstract class SingleTimeWheel<T> {
    /**
     * thread name
     */
    protected final String threadName;

    //executor
    private Executor executor;

    //lock
    private final Lock lock;
    private final Condition finish;

    //waiting task
    private volatile boolean stop = true;
    private volatile boolean wait;
    private volatile boolean awakened;//awaken since the last check, no await

    //hashed wheel
    private final int slots = 2147483639;//相当于signal，实际没有存储，谨记
    private final int slotSeconds;
    private final AtomicInteger currentSlot = new AtomicInteger();

    /**
     * constructor
     *
     * @param threadName  时间轮的线程名
     * @param slotSeconds 槽位秒（最小为1）
     */
    protected SingleTimeWheel(String threadName, int slotSeconds) {
        this.threadName = threadName;
        this.lock = new ReentrantLock();
        this.finish = lock.newCondition();
        this.slotSeconds = slotSeconds <= 0 ? 1 : slotSeconds;
    }

    protected SingleTimeWheel(int slotSeconds) {
        this.threadName = AccessibleHelp.identify(this.getClass());
        this.lock = new ReentrantLock();
        this.finish = lock.newCondition();
        this.slotSeconds = slotSeconds <= 0 ? 1 : slotSeconds;
    }

    protected SingleTimeWheel() {
        this(1);
    }


    /**
     * 是否可接受
     */
    protected abstract boolean acceptable();

    //logger
    protected void log(Throwable cause) {
        cause.printStackTrace();
    }

    private void run() {
        while (!stop) {//running
            // The lock is held for the whole loop, through execute and sleep, and is released only
            // inside await. That is why awaken uses tryLock.
            lock.lock();
            try {
                while (!stop) {
                    // Cleared before acceptable() so that a push landing between this check and
                    // await is not lost: awaken sets the flag and the await is skipped.
                    awakened = false;
                    boolean acceptable = false;
                    try {
                        acceptable = acceptable();
                    } catch (Throwable t) {
                        log(t);//exception pass
                    }
                    if (wait = !acceptable) {
                        //await
                        try {
                            if (!awakened) finish.await();
                        } catch (InterruptedException e) {
                            log(e);//exception pass
                        }
                    } else {
                        // The slot that runs is the one before the increment, and the counter
                        // wraps to 0 at slots.
                        int slot = currentSlot.get();

                        if (currentSlot.incrementAndGet() >= slots)
                            currentSlot.set(0);//recycle one by one

                        // execute runs on the wheel thread under the lock, so its duration adds to
                        // the tick.
                        execute(slot);

                        //sleep
                        try {
                            TimeUnit.SECONDS.sleep(slotSeconds);
                        } catch (InterruptedException e) {
                            log(e);//exception pass
                        }
                    }
                }
            } finally {
                //unlock
                lock.unlock();
            }
        }
    }

    protected abstract void execute(int slot);


    /**
     * 开启时间轮，添加任务包<br/>
     * <p>
     * 约定：
     * 1、最小单位 =(间隔)slotSeconds秒；
     * 2、最多 = 槽数slots*slotSeconds秒，超过时槽位会回绕；
     * 3、如果某个槽的任务，执行很耗时，那么会导致下一个slot挂起，除非使用【完全异步执行】
     *
     * @param delaySeconds 延迟秒数（最小为slotSeconds）
     * @param payload      任务载体（数据）
     */
    public final void push(int delaySeconds, T payload) {
        //如果等待或停止，来临第一个任务推进去，则重置；
        //如果没有等待（正常运行），进行槽位上添加；
        if (wait || stop) {
            //first signal(currentSlot,reset!)
            currentSlot.set(0);
            // The slot count restarts at 0 for an idle wheel. The payload is offered before
            // waking, so acceptable() sees it. The delay is at least one slot, so the payload
            // never lands on the slot now being read.
            offer(getSlot(Math.max(delaySeconds, slotSeconds)), payload);

            //么有等待着，说明是停止了；未能开启则在运行，仍须唤醒
            if (wait) awaken();
            else if (!accept()) awaken();
        } else {
            //continued
            offer(getSlot(Math.max(delaySeconds, slotSeconds)), payload);
            awaken();//maybe about to wait
        }
    }

    /**
     * get over slot
     */
    private int getSlot(int delaySeconds) {
        // Held as a long so the addition cannot overflow an int, and one subtraction of slots
        // wraps it. With slotSeconds 2, current slot 5 and a 7-second delay: 5 + 7/2 = 8.
        long slot = currentSlot.get();
        slot += delaySeconds / slotSeconds;//number of slots to advance

        return (int) (slot > slots - 1 ? slot - slots : slot);
    }

    protected abstract void offer(int slot, T t);


    /**
     * [stop>>>>>>>run]
     *
     * @return boolean
     * @apiNote 只能进行一次性（停止了，才能开启）
     */
    private boolean accept() {
        // Returns true whenever this call cleared stop, even if run was only queued behind an old
        // round or rejected.
        if (stop) {
            synchronized (this) {//not the wheel's lock, which an old round holds through its slot
                if (!stop) return false;

                stop = false;

                //init
                if (executor == null) {
                    // One daemon thread with a one-place queue, so at most one new run waits while
                    // an older round finishes.
                    executor = ThreadHelp.getExecutor(ThreadHelp.TPConfig.of(threadName)
                            .tpType(ThreadHelp.TPType.SINGLE_THREAD_EXECUTOR)
                            .daemon(true)
                            .workQueue(new LinkedBlockingQueue<>(1)));
                }

                try {
                    executor.execute(this::run);
                } catch (RejectedExecutionException e) {
                    //a run is queued already, behind an old round that goes on
                }
            }
            return true;
        }
        return false;
    }

    /**
     * awakened is set first, so a wheel that has cleared it but not yet awaited skips the await.
     * The loop ends once wait is false, meaning the wheel is running. wait is checked again under
     * the lock because another push may have signalled first.
     */
    private void awaken() {
        awakened = true;
        while (wait) {
            if (!lock.tryLock()) {//held: the wheel is about to wait, or runs a slot as another push woke it
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1));
                continue;
            }
            try {
                if (wait) {
                    wait = false;
                    finish.signal();
                }
            } catch (Throwable t) {
                log(t);//ex pass
            } finally {
                lock.unlock();//unlock
            }
            break;
        }
    }


    /**
     * 指定时间添加
     *
     * @param ldt     localDateTime
     * @param payload 任务载体（数据）
     */
    public final void push(LocalDateTime ldt, T payload) {
        // A time in the past gives zero or negative seconds, which push raises to one slot.
        // Fractions of a second are dropped.
        push((int) ((ldt.toInstant(TimeHelp.ZONE_OFFSET).toEpochMilli() - System.currentTimeMillis()) / 1000), payload);
    }


    /**
     * 是否停止了
     */
    public final boolean isStop() {
        return stop;
    }

    /**
     * stop
     */
    public synchronized void stop() {
        if (!stop) {
            stop = true;

            // Wakes a waiting wheel so its loop sees stop and exits. A wheel that is sleeping
            // exits after its current slot.
            awaken();//maybe,wait!
        }
    }
}
