/*
 * Ring-buffer queue of ints. head, tail, size and capacity come from the superclass, whose hooks
 * run around each offer and poll, while this class owns the int array.
 */
package shz.core.queue;

/**
 * int环形数组队列
 */
public final class IArrayQueue extends ArrayQueue<Integer> {

    private int[] es;

    private IArrayQueue(int capacity) {
        super(capacity);
        es = new int[this.capacity];
    }

    public static IArrayQueue of(int capacity) {
        return new IArrayQueue(capacity);
    }

    @Override
    protected Integer get(int index) {
        return es[index];
    }

    @Override
    protected void resize(int newCapacity) {
        int[] temp = new int[newCapacity];
        for (int i = 0; i < size; i++) {
            // Elements are copied in queue order, wrapping with the old capacity, which is why
            // capacity is reassigned only after the loop. For example, capacity 4, head 3 and size
            // 3 copies es[3], es[0], es[1] into temp[0..2].
            temp[i] = es[(head + i) % capacity];
        }
        es = temp;
        capacity = newCapacity;
        head = 0;
        tail = size;
    }

    @Override
    protected void setNull(int index) {
        es[index] = 0;
    }

    public void offer(int e) {
        beforeOffer();
        es[tail] = e;
        afterOffer();
    }

    public int poll() {
        int e = es[head];
        afterPoll();
        return e;
    }

    public int head() {
        return es[head];
    }
}
