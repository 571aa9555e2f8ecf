/*
 * Buffers items in a concurrent queue and feeds them one at a time to consumer0 through the
 * Acceptor loop, which keeps polling while the queue is non-empty; each push calls awaken(null) to
 * start or wake the worker.
 */
package shz.core.accept;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import shz.core.NullHelp;

public abstract class MemoryAcceptor<D> extends Acceptor<Void> {

	/** 数据容器 */
	protected final Queue<D> queue = new ConcurrentLinkedQueue<>();

	protected MemoryAcceptor(String threadName) { super(threadName); }

	protected MemoryAcceptor() {super();}

	protected boolean acceptable(Void processor) { return !queue.isEmpty(); }

	/**
	 * processor的消费逻辑
	 *
	 * @param processor 数据
	 */
	protected void consumer(Void processor) {
		D d = queue.poll();
		if (d != null) consumer0(d);
	}

	/** 压入数据 */
	public void push(D d) {
		if (NullHelp.isBlank(d)) return;
		if (queue.size() >= queueSize()) {
			overStrategy(d);
		} else {
			queue.offer(d);
			awaken(null);
		}
	}

	/** 队列容量上限, default: 134217728 */
	protected int queueSize() { return 134217728; }

	/** 队列满后溢出策略 */
	protected void overStrategy(D d) {
		// 丢弃最早的一条数据
		queue.poll();
		queue.offer(d);
		awaken(null);
	}

	/** 批量压入数据 */
	public void push(Collection<D> ts) {
		if (NullHelp.isEmpty(ts)) return;
		// Adds everything at once only if all items fit. Otherwise each item is offered in turn,
		// with overflow sent to overStrategy: with capacity 3 holding 2, pushing two items makes
		// the second evict the oldest.
		if (queue.size() + ts.size() <= queueSize()) queue.addAll(ts);
		else for (D d : ts)
			if (queue.size() >= queueSize()) overStrategy(d);
			else queue.offer(d);
		awaken(null);
	}

	/**
	 * processor的消费逻辑
	 *
	 * @param d 消费数据
	 */
	protected abstract void consumer0(D d);
}
