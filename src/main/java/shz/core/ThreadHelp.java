/*
 * Builds thread pools from a TPConfig whose fluent setters each return the same config.
 * getExecutor reads the pool size and the queue once. The thread factory it installs keeps the
 * config and reads the name and daemon flag again each time it makes a thread.
 */
package shz.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** 线程池辅助类 */
public final class ThreadHelp {

  private ThreadHelp() {
    throw new IllegalStateException();
  }

  /** 线程池类型 */
  public enum TPType {
    /** 单线程 */
    SINGLE_THREAD_EXECUTOR,
    /** 每个处理器一个线程 */
    FIXED_THREAD_POOL
  }

  /** 线程池配置 */
  public static final class TPConfig {
    private final String threadName;
    /**
     * The defaults are one thread, non-daemon, and no queue, which getExecutor replaces with an
     * unbounded LinkedBlockingQueue.
     */
    private TPType tpType = TPType.SINGLE_THREAD_EXECUTOR;
    private boolean daemon;
    private BlockingQueue<Runnable> workQueue;

    private TPConfig(String threadName) {
      this.threadName = threadName;
    }

    public static TPConfig of(String threadName) {
      return new TPConfig(threadName);
    }

    public TPConfig tpType(TPType tpType) {
      this.tpType = tpType;
      return this;
    }

    public TPConfig daemon(boolean daemon) {
      this.daemon = daemon;
      return this;
    }

    public TPConfig workQueue(BlockingQueue<Runnable> workQueue) {
      this.workQueue = workQueue;
      return this;
    }
  }

  /** 按配置创建线程池,线程以threadName命名 */
  public static ExecutorService getExecutor(TPConfig config) {
    // Core and maximum size are both n, so the pool never grows past n threads. With a bounded
    // workQueue, tasks beyond its capacity go to ThreadPoolExecutor's default rejection policy.
    int n = config.tpType == TPType.FIXED_THREAD_POOL ? Runtime.getRuntime().availableProcessors() : 1;
    AtomicInteger count = new AtomicInteger();
    return new ThreadPoolExecutor(
        n,
        n,
        0L,
        TimeUnit.MILLISECONDS,
        config.workQueue == null ? new LinkedBlockingQueue<>() : config.workQueue,
        r -> {
          // A pool of size 1 uses the name unchanged. Larger pools number their threads from 1, as
          // in "name-1" and "name-2", using a counter private to this executor.
          Thread thread = new Thread(r, n == 1 ? config.threadName : config.threadName + "-" + count.incrementAndGet());
          thread.setDaemon(config.daemon);
          return thread;
        });
  }
}
