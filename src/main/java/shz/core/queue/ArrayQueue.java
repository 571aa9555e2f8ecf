/*
 * Base for circular-array queues: subclasses own the storage and implement get, setNull and
 * resize. This class keeps head, tail, size and capacity, and it decides when to grow or shrink. A
 * subclass offer calls beforeOffer, stores at tail, then calls afterOffer. A poll reads at head,
 * then calls afterPoll, which clears the slot and may shrink the array.
 */
package shz.core.queue;

import java.util.Iterator;

/**
 * 通用动态环形数组队列
 *
 * <p >
 * head指向最旧元素的位置，tail指向下一个待写入的位置
 * 队列多留一个位置，约定head==tail时为空，实现中用size判断空满更简单
 *
 */
public abstract class ArrayQueue<E> implements Iterable<E>{

    protected static final int DEFAULT_CAPACITY = 8;

    /**
     * capacity includes the spare slot, so at most capacity - 1 elements fit.
     */
    protected int capacity, size, tail, head;

    protected ArrayQueue(int capacity){
        if(capacity < 1)
        {
            throw new IllegalArgumentException();
        }
        // 队列多留了一个位置来标记head与tail的空和满
        this.capacity = capacity + 1;
    }

    protected abstract E get(final int index);

    final class ArrayQueueIterator implements Iterator<E>
    {
        /**
         * Starts at head as of creation and stops when it reaches tail, which is re-read on each
         * hasNext.
         */
        private int current = head;
        @Override
        public boolean hasNext() {
            return current != tail;
        }

        @Override
        public E next() {
            E e = get(current);
            current = (current + 1) % capacity;
            return e;
        }
    }

    @Override
    public final Iterator<E> iterator() {
        return new ArrayQueueIterator();
    }

    public final int size(){
        return size;
    }

    public final boolean isEmpty(){
        return size == 0;
    }

    protected final void beforeOffer() {
        // Full when size equals capacity - 1. Below 64 the capacity doubles and from 64 it grows
        // by half, so 9 becomes 18 and 64 becomes 96. A negative result means int overflow, and it
        // is clamped to Integer.MAX_VALUE.
        if(size == capacity - 1)
        {
            if(capacity == Integer.MAX_VALUE)
            {
                throw new OutOfMemoryError();
            }
            int newCap = capacity >= 64 ?
                    capacity + (capacity >> 1) :
                    capacity << 1;
            resize(newCap < 0 ?
                    Integer.MAX_VALUE :
                    newCap);
        }
    }

    protected abstract void resize(int newCapacity);

    protected final void afterOffer() {
        tail = (tail + 1) % capacity;
        size++;
    }

    protected final void afterPoll() {
        // The slot is cleared before head moves, so the array stops holding the polled element.
        setNull(head);
        head = (head + 1) % capacity;
        size--;
        reduce();
    }

    private void reduce() {
        if(capacity > 64)
        {
            // Example: capacity 100 and size 20 give newCap = 21 + 10 = 31; 31 + 15 = 46 <= 100,
            // so the array resizes to 31.
            int newCap = size + 1 + ((size + 1) >> 1);
            // can reduce 1/3 capacity at least, no frequent poll and resize
            if(newCap + (newCap >> 1) <= capacity)
            {
                resize(newCap);
            }
        }else{
            // Small arrays halve once a quarter or less is used: capacity 16 with size 3 gives 4
            // <= 4, so it becomes 8.
            if(size + 1 <= (capacity >>> 2))
            {
                resize(capacity >> 1);
            }
        }
    }

    protected abstract void setNull(int index);

    public final void removeTail() {
        // Steps tail back one slot, wrapping from 0 to capacity - 1, so the most recently offered
        // element is dropped.
        if(tail == 0)
        {
            tail = capacity - 1;
        }else{
            tail--;
        }
        setNull(tail);
        size--;
        reduce();
    }
}
