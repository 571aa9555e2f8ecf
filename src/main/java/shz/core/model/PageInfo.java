/*
 * Pages through a source of items in comparator order without offsets, keeping the first and last
 * item of the page last shown, and their ids, so the next call picks neighbours by comparing
 * against them. page streams every element from the caller's source through a bounded priority
 * queue, takes total from the count function, and reset derives pages, min and max. Equal-ranked
 * items are split by spotting the boundary item through its id. map copies the paging state into a
 * PageInfo of another element type.
 */
package shz.core.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import shz.core.Help;
import shz.core.ToList;
import shz.core.ToMap;
import shz.core.queue.p.MaxPQueue;
import shz.core.queue.p.MinPQueue;
import shz.core.queue.p.RBBSTPQueue;

/**
 * 分页查询，借助ID与排序规则定位相邻页数据
 * 同时定义{@code count}，共计多少个元素，在{@code page}使用
 * 定义排序规则，在{@code page}使用
 * 排序值相同时借助ID区分，避免第一页和第二页有一样的数据
 */
public class PageInfo<T> implements Serializable {
    private static final long serialVersionUID = 9148272314349623268L;
    /**
     * 页数，不可小于1，在{@link #page}匹配数据
     */
    private int page = 1;
    /**
     * 单页大小，不可小于1，在{@link #page}匹配数据
     */
    private int size = 10;
    /**
     * 总数，在{@link #page}匹配数据
     */
    private int total;
    /**
     * 总页数，在{@link #page}匹配数据
     */
    private int pages;
    /**
     * 当前页数据最小标记，在{@link #page}匹配数据
     */
    private transient int min;
    /**
     * 当前页数据最大标记，在{@link #page}匹配数据
     */
    private transient int max;
    /**
     * 当前页数据，在{@link #page}匹配数据
     */
    private List<T> data;

    /**
     * 当前页，仅用于核对和优化
     * 不可直接赋值
     */
    private int current;
    /**
     * 当前页第一条数据，仅用于核对和优化
     * 不可直接赋值
     */
    private Object currentFirstId;
    /**
     * Boundary for backward paging; when it is null, page fetches it through selectByIdFunc using
     * currentFirstId.
     */
    private T currentFirst;
    /**
     * 当前页最后一条数据，仅用于核对和优化
     * 不可直接赋值
     */
    private Object currentLastId;
    /**
     * Boundary for forward paging; when it is null, page fetches it through selectByIdFunc using
     * currentLastId.
     */
    private T currentLast;

    /**
     * Carries a previous page's state so that page can move relative to it.
     */
    public PageInfo(int page, int size, int current,
                    Object currentFirstId, T currentFirst, Object currentLastId, T currentLast) {
        this.page = page;
        this.size = size;
        this.current = current;
        this.currentFirstId = currentFirstId;
        this.currentFirst = currentFirst;
        this.currentLastId = currentLastId;
        this.currentLast = currentLast;
    }

    public PageInfo() {
    }

    public static <T> PageInfo<T> of(int page, int size) {
        // current starts at 0, so the first page call always does work, since page is at least 1
        // and offset is then nonzero.
        return new PageInfo<>(page, size, 0, null, null, null, null);
    }

    /**
     * 校验参数并计算总页数及当前页范围
     */
    public final void reset() {
        if (this.page < 1 || this.size < 1 || this.total < 0) throw new IllegalArgumentException();
        // Ceiling division, e.g. total 21 and size 10 give 3 pages.
        this.pages = this.total % this.size == 0 ? this.total / this.size : this.total / this.size + 1;
        // min and max are the zero-based start and exclusive end of this page, e.g. page 3, size
        // 10, total 21 give 20 and 21.
        this.min = (this.page - 1) * this.size;
        this.max = Math.min(min + this.size, this.total);
    }

    /**
     * 是否有下一页
     */
    public final boolean hasNext() {
        // Needs data to be set; an empty page reports no next page even when current < pages.
        return current < pages && !data.isEmpty();
    }

    public final <R> PageInfo<R> map(Function<T, R> mapper) {
        PageInfo<R> pageInfo = of(this.page, this.size);
        pageInfo.total = this.total;
        pageInfo.pages = this.pages;
        pageInfo.current = this.current;
        pageInfo.currentFirstId = this.currentFirstId;
        pageInfo.currentLastId = this.currentLastId;
        if (mapper == null) {
            // Without a mapper the same list and boundary items are cast unchecked, so they only
            // work as R if the elements really are Rs.
            pageInfo.data = this.data == null || this.data.isEmpty() ? Collections.emptyList() : (List<R>) this.data;
            pageInfo.currentFirst = (R) this.currentFirst;
            pageInfo.currentLast = (R) this.currentLast;
        } else {
            pageInfo.data = this.data == null || this.data.isEmpty() ? Collections.emptyList() :
                    ToList.explicitCollect(this.data.stream().map(mapper), this.data.size());
            pageInfo.currentFirst = this.currentFirst == null ? null : mapper.apply(this.currentFirst);
            pageInfo.currentLast = this.currentLast == null ? null : mapper.apply(this.currentLast);
        }
        return pageInfo;
    }

    public final int getPage() {
        return page;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final int getSize() {
        return size;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final int getTotal() {
        return total;
    }

    public final void setTotal(int total) {
        this.total = total;
    }

    public final int getPages() {
        return pages;
    }

    public final void setPages(int pages) {
        this.pages = pages;
    }

    public final int getMin() {
        return min;
    }

    public final void setMin(int min) {
        this.min = min;
    }

    public final int getMax() {
        return max;
    }

    public final void setMax(int max) {
        this.max = max;
    }

    public final List<T> getData() {
        return data;
    }

    public final void setData(List<T> data) {
        this.data = data;
    }

    public final int getCurrent() {
        return current;
    }

    public final void setCurrent(int current) {
        this.current = current;
    }

    @SuppressWarnings("unchecked")
    public final <ID> ID getCurrentFirstId() {
        return (ID) currentFirstId;
    }

    public final <ID> void setCurrentFirstId(ID currentFirstId) {
        this.currentFirstId = currentFirstId;
    }

    public final T getCurrentFirst() {
        return currentFirst;
    }

    public final void setCurrentFirst(T currentFirst) {
        this.currentFirst = currentFirst;
    }

    @SuppressWarnings("unchecked")
    public final <ID> ID getCurrentLastId() {
        return (ID) currentLastId;
    }

    public final <ID> void setCurrentLastId(ID currentLastId) {
        this.currentLastId = currentLastId;
    }

    public final T getCurrentLast() {
        return currentLast;
    }

    public final void setCurrentLast(T currentLast) {
        this.currentLast = currentLast;
    }

    @Override
    public String toString() {
        return "PageInfo{" +
                "page=" + page +
                ", size=" + size +
                ", total=" + total +
                ", pages=" + pages +
                ", min=" + min +
                ", max=" + max +
                ", data=" + data +
                ", current=" + current +
                ", currentFirstId=" + currentFirstId +
                ", currentFirst=" + currentFirst +
                ", currentLastId=" + currentLastId +
                ", currentLast=" + currentLast +
                '}';
    }

    /**
     * @param idFunc 构建id
     */
    @SuppressWarnings("unchecked")
    public final <ID> void page(Consumer<Consumer<T>> runnable, Predicate<T> filter,
                                Function<Predicate<T>, Integer> count,
                                Function<T, ID> idFunc, Function<ID, T> selectByIdFunc,
                                BiFunction<T, T, Integer> comparator) {
        if (page < 1 || size < 1) throw new IllegalArgumentException();
        // A positive offset moves forward from currentLast and a negative one moves back from
        // currentFirst; the jump may span several pages.
        int offset = page - current;// 判断上一页还是下一页
        // Asking for the page already held leaves everything unchanged.
        if (offset == 0) return;
        if (page == 1) {
            // The first page has no boundary item, so it comes straight from ToList.topN with the
            // filter and comparator.
            List<T> ts = ToList.topN(runnable, size, filter, comparator);
            int realSize = ts.size();
            if (realSize > 0) {
                // 少于size直接判定total为实际的
                total = realSize < size ? realSize : count.apply(filter);
                reset();
                data = ts;
                current = page;
                currentLast = data.get(realSize - 1);
                currentLastId = idFunc.apply(currentLast);
            } else {
                // An empty first page leaves current and the boundaries as they were.
                data = Collections.emptyList();
            }
            return;
        }
        // 非首页必须缓存current
        if (current < 1) throw new IllegalArgumentException();
        ID currentId;
        T currentT;
        // 当前页首尾数据不存在时通过id查询
        if (offset > 0 && currentLast == null || offset < 0 && currentFirst == null) {
            currentId = (ID) (offset > 0 ? currentLastId : currentFirstId);
            currentT = selectByIdFunc.apply(currentId);
        } else {
            currentT = offset > 0 ? currentLast : currentFirst;
            currentId = idFunc.apply(currentT);
        }
        // count runs on every relative move, so total and pages follow the current data.
        total = count.apply(filter);
        reset();
        if (total == 0) {
            data = Collections.emptyList();
            return;
        }
        // A page beyond the last gives empty data and keeps current.
        if (page > this.pages) {
            data = Collections.emptyList();
            return;
        }
        if (page == pages) {// 最后一页
            // Keeps at most n items, swapping out the head whenever a new item compares less than
            // or equal to it.
            RBBSTPQueue<T> queue = MaxPQueue.of((a, b) -> comparator.apply(a, b));
            // 最后一页的数量
            // 以size=10, total=21, page=3为例，n=21+10-30=1
            int n = total + size - page * size;
            runnable.accept(t -> {
                if (t == null || filter != null && !filter.test(t)) return;
                while (queue.size() > n) queue.poll();// 调整容量
                if (queue.size() == n) {
                    if (comparator.apply(t, queue.peek()) <= 0) {
                        queue.poll();
                        queue.offer(t);
                    }
                } else queue.offer(t);
            });
            int realSize = queue.size();
            if (realSize > 0) {
                // Only currentFirst is set on this path; currentLast keeps its earlier value.
                data = queue.toList();
                current = page;
                currentFirst = data.get(0);
                currentFirstId = idFunc.apply(currentFirst);
            } else {
                data = Collections.emptyList();
            }
        } else {// 上一页与下一页，以当前页首尾数据为界筛选
            // A forward move keeps only items ranked below currentT and a backward move only items
            // ranked above, so the two directions use opposite queues.
            RBBSTPQueue<T> queue = offset > 0 ? MinPQueue.of((a, b) -> comparator.apply(a, b)) :
                    MaxPQueue.of((a, b) -> comparator.apply(a, b));
            // Flips once the source yields the item whose id equals currentId: equal-ranked items
            // met before it go to the backward side, those after it to the forward side.
            AtomicBoolean mark = new AtomicBoolean();
            // The queue spans every page from current to the target, e.g. from page 2 to 4 with
            // size 10 it keeps 20 items, and the last 10 of them form page 4.
            int n = Math.abs(offset) * size;
            runnable.accept(t -> {
                if (t == null || filter != null && !filter.test(t)) return;
                int cmp = comparator.apply(t, currentT);
                if (cmp > 0) {// 直接判定为大于当前数据
                    if (offset > 0) return;
                } else if (cmp < 0) {// 直接判定为小于当前数据
                    if (offset < 0) return;
                } else {// 判定为相等，须用id做标记判断是否为currentT
                    if (mark.get()) {// 已遇到currentT
                        if (offset < 0) return;
                    } else {
                        mark.set(Objects.equals(currentId, idFunc.apply(t)));
                        if (mark.get()) {
                            return;
                        } else if (offset > 0) {// 向后翻页时忽略相等的数据
                            return;
                        }
                    }
                }
                while (queue.size() > n) queue.poll();// 调整容量
                if (queue.size() == n) {
                    cmp = comparator.apply(t, queue.peek());
                    // Forward replaces the head when t ranks above it; backward replaces it when t
                    // ranks at or below it.
                    if (cmp > 0 && offset > 0 || cmp <= 0 && offset < 0) {
                        queue.poll();
                        queue.offer(t);
                    }
                } else queue.offer(t);
            });
            // Subtracts the skipped pages, n - size, from what was kept, e.g. n 20 with 15 items
            // queued leaves 5 for the target page.
            int realSize = queue.size() + size - n;
            if (realSize > 0) {// 偏移量最大即为size
                // Direction decides the order in which the queue is read, and both reads take
                // realSize items.
                if (offset > 0) data = queue.reverse(realSize);
                else data = queue.toList(realSize);
                // Both boundaries are stored so the next call can move either way.
                current = page;
                currentFirst = data.get(0);
                currentFirstId = idFunc.apply(currentFirst);
                currentLast = data.get(realSize - 1);
                currentLastId = idFunc.apply(currentLast);
            } else {
                data = Collections.emptyList();
            }
        }
    }

    /**
     * @param idFunc 构建id
     */
    public final <ID> void page(Supplier<T> supplier, Predicate<T> filter,
                                Function<Predicate<T>, Integer> count,
                                Function<T, ID> idFunc, Function<ID, T> selectByIdFunc,
                                BiFunction<T, T, Integer> comparator) {
        // Adapts the supplier to the consumer-driven source with Help.runnable and defers to the
        // main page method.
        page(Help.runnable(supplier), filter, count, idFunc, selectByIdFunc, comparator);
    }

    /**
     * @param idFunc 构建id
     */
    public final <ID> void page(Collection<T> collection, Predicate<T> filter, Function<T, ID> idFunc,
                                BiFunction<T, T, Integer> comparator) {
        // An id-to-item map built once serves as selectByIdFunc, so a boundary lookup is a single
        // map get.
        Map<ID, T> idMap = ToMap.explicitCollect(collection.stream(), idFunc, Function.identity(), collection.size());
        page(Help.runnable(collection), filter,
                predicate -> filter == null ? collection.size() : Math.toIntExact(collection.stream().filter(filter).count()),
                idFunc, idMap::get, comparator);
    }

    /**
     * @param idFunc 构建id
     */
    public final <ID> void page(Collection<T> collection, Predicate<T> filter, Function<T, ID> idFunc) {
        // A comparator that ties every pair makes all items equal to the boundary, so only the id
        // mark, and so each item's position in the collection, splits the pages.
        page(collection, filter, idFunc, (a, b) -> 0);
    }
}
