/*
 * Runs a consume loop for one target on a lazily created single-thread daemon executor. Each round
 * calls acceptable and consumer until no data is accepted, optionally polling for gapMills, then
 * asks stoppable and runs finishCallback. It then parks until finishMills elapses or awaken is
 * called. The worker holds the lock for the whole round and releases it only inside Condition
 * awaits; awaken relies on this and retries tryLock until the worker is parked. The volatile flags
 * are shared with callers of accept, awaken and stop.
 */
package shz.core.accept;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import shz.core.AccessibleHelp;
import shz.core.ThreadHelp;

/**
 * 接收器抽象基类, 拟用于异步场景;
 *
 * @param <T> 待消费的数据
 */
public abstract class Acceptor<T> {

	/** 线程名称 */
	private final String threadName;
	/** 接收器执行线程池 */
	private Executor executor;
	/** 线程锁 */
	private final Lock lock;
	/** 消费后休眠 */
	private final Condition sleep;
	/** 处理结束后等待唤醒 */
	private final Condition finish;
	/** 处理结束后延迟 */
	private final Condition delay;

	/** 运行停止标记 */
	private volatile boolean stop;
	/** 线程挂起标记 */
	private volatile boolean wait;
	/** 本轮开始后被唤醒过的标记, 此时不再挂起 */
	private volatile boolean awakened;

	/**
	 * Starts stopped; all Conditions come from the one lock, so awaiting any of them frees it for
	 * awaken.
	 */
	protected Acceptor(String threadName) {
		stop = true;
		this.threadName = threadName;
		this.lock = new ReentrantLock();
		this.sleep = lock.newCondition();
		this.finish = lock.newCondition();
		this.delay = lock.newCondition();
	}

	protected Acceptor() {
		stop = true;
		this.threadName = AccessibleHelp.identify(getClass());
		this.lock = new ReentrantLock();
		this.sleep = lock.newCondition();
		this.finish = lock.newCondition();
		this.delay = lock.newCondition();
	}

	/**
	 * 是否接受processor.<br>
	 * false表示processor无法被消费, 只有可消费才进行消费;
	 *
	 * @param processor 数据
	 * @return false表示processor无法被消费, 只有可消费才进行消费
	 */
	protected boolean acceptable(T processor) { return true; }

	/**
	 * processor的消费逻辑
	 *
	 * @param processor 数据
	 */
	protected abstract void consumer(T processor);

	/**
	 * 消费processor之后线程的睡眠时长, 0~N(>0), 0表示不休眠.
	 *
	 * @param processor 数据
	 * @return 线程睡眠时长
	 */
	protected long sleepMicros(T processor) { return 0; }

	/**
	 * 是否停止执行, 在一轮无数据可消费后判断
	 *
	 * @param t input
	 * @return 是否停止执行
	 */
	protected boolean stoppable(T t) { return false; }

	/**
	 * @param t input
	 * @return 无数据时继续轮询的最长时长, 超过该时间结束本轮处理; 不大于0表示不轮询
	 */
	protected long gapMills(T t) { return 0; }

	/**
	 * 无数据轮询时每次sleep的时长, 不大于0时按50处理, 且不超过gapMills
	 *
	 * @param t input
	 * @return 线程暂停时长
	 */
	protected long gapSleepMills(T t) { return 50; }

	/**
	 * 一轮处理结束后等待唤醒的时长(从调用时起算), >0: 限时等待;
	 * 不大于0: 一直等待直到被唤醒;
	 *
	 * @param t input
	 * @return 线程处理结束时, sleep的时长
	 */
	protected long finishMills(T t) { return 0; }

	/**
	 * 等待结束后进入下一轮之前的延迟时长, 默认5000微秒
	 *
	 * @param t input
	 * @return 等待时长
	 */
	protected long delayMicros(T t) { return 5000; }

	/**
	 * 异常日志处理
	 *
	 * @param cause 异常
	 */
	protected void log(Throwable cause) { cause.printStackTrace(); }

	/** 每轮处理结束时的回调 */
	protected void finishCallback() { }

	/** 数据接受任务 */
	private void run(T t) {
		while (!stop) {
			lock.lock();
			try {
				// Reset per round, so an awaken arriving any time after this, even before wait is
				// set, makes the round skip its finish wait.
				awakened = false;
				long interval = 0;
				long gap = gapMills(t);
				long gapSleepMills = gapSleepMills(t);
				// The poll step is capped by gap: gap 120 with step 50 keeps 50, and gap 30 gives
				// 30; gap <= 0 turns polling off.
				if (gap > 0) gapSleepMills = Math.min(gap, gapSleepMills <= 0 ? 50 : gapSleepMills);
				else gapSleepMills = 0;

				while (!stop) {
					boolean accept = false;
					// A throwing acceptable counts as no data.
					try { accept = acceptable(t);}
					catch (Throwable e) { log(e); }
					if (accept) {
						interval = 0;
						try { consumer(t); }
						catch (Throwable e) { log(e); }
						try {
							long time = sleepMicros(t);
							// sleep is never signalled, so this is a pure timed pause that still
							// releases the lock meanwhile.
							if (time > 0) sleep.await(time, TimeUnit.MICROSECONDS);
						} catch (Throwable e) { log(e); }
						continue;
					} else if (gapSleepMills == 0 || interval >= gap) break;
					else try { TimeUnit.MILLISECONDS.sleep(gapSleepMills); }
					catch (InterruptedException e) { /* NONE */ }
					// With gap 120 and step 50, interval goes 50, 100, 150, so the loop sleeps
					// three times before breaking; TimeUnit.sleep keeps the lock held throughout.
					interval += gapSleepMills;
				}

				// Consulted only after a round found no data; its result becomes stop directly.
				if (!stop) {
					try { stop = stoppable(t); }
					catch (Throwable e) { log(e); }
				}

				if (!stop) {
					// Set before the timeout is computed, so awaken keeps retrying instead of
					// returning while a finish wait is imminent.
					wait = true;
					if (!stop) {
						long time = 100, cur = System.currentTimeMillis(), delta;
						try {
							time = finishMills(t);
							finishCallback();
						} catch (Throwable e) { log(e); }
						// Counted from cur, taken before finishCallback: 1000 with a 300 ms
						// callback leaves 700. A zero remainder becomes 100, and an overrun leaves
						// a negative time that skips the wait below.
						if (time > 0) time = ((delta = time + cur - System.currentTimeMillis()) != 0) ? delta : 100;
						else time = 0;
						if (wait) {
							try {
								// awakened true means awaken already ran this round, so waiting
								// would miss its signal.
								if (time > 0 && !awakened) finish.await(time, TimeUnit.MILLISECONDS);
								else if (time == 0 && !awakened) finish.await();
							} catch (InterruptedException e) { log(e); }
							wait = false;
						}
						long delayTime = 0;
						try { delayTime = delayMicros(t); }
						catch (Throwable e) { log(e); }
						// After an overrun the overrun is subtracted: delay 5000 and time -20 give
						// 4980, and a non-positive result becomes 100.
						if (delayTime > 0 && time < 0) {
							delayTime = ((delta = delayTime + time) > 0) ? delta : 100;
						}
						try { if (delayTime > 0) delay.await(delayTime, TimeUnit.MICROSECONDS); }
						catch (InterruptedException e) { log(e); }
					}
				}
			} finally { lock.unlock(); }
		}
	}

	/** 开启数据接收线程 */
	public final void accept(T target) {
		if (stop) {
			// Using this monitor also orders accept against stop, which is synchronized on it too.
			synchronized (this) { // 不用线程锁: 停止前的一轮处理仍持有它
				if (stop) {
					stop = false;
					// Created once and reused across restarts; its one-slot queue lets at most one
					// run wait behind a still-running one.
					if (executor == null)
						executor = ThreadHelp.getExecutor(ThreadHelp.TPConfig.of(threadName)
								.tpType(ThreadHelp.TPType.SINGLE_THREAD_EXECUTOR).daemon(true)
								.workQueue(new LinkedBlockingQueue<>(1)));
					// target is bound to this run only; a queued run gets its own.
					try { executor.execute(() -> run(target)); }
					catch (RejectedExecutionException e) { /* 已有一个排队的任务, 在仍继续的上一轮之后 */ }
				}
			}
		}
	}

	/**
	 * Sets awakened first so a worker not yet at the finish wait skips it. While wait holds, it
	 * retries every 1 ms, since the lock is free only while the worker is inside an await.
	 */
	private void awaken() {
		awakened = true;
		while (wait) {
			// 线程锁被占用: 接收线程即将挂起, 或已被唤醒并在处理中
			if (!lock.tryLock()) { LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1)); continue; }
			try {
				// Rechecked under the lock because the worker may have timed out and cleared wait
				// meanwhile.
				if (wait) {
					wait = false;
					finish.signal();
				}
			} catch (Throwable e) {
				log(e);
			} finally {
				lock.unlock();
			}
			break;
		}
	}

	/**
	 * Starts the worker if it is stopped, then wakes it from a finish wait.
	 */
	public final void awaken(T target) { accept(target); awaken(); }

	public final boolean isStop() { return stop; }

	/**
	 * Stop service
	 */
	public synchronized void stop() {
		// Waking the worker lets it reach its stop check without waiting out finishMills, or
		// forever when that is not positive.
		if (!stop) {
			stop = true;
			awaken();
		}
	}
}
