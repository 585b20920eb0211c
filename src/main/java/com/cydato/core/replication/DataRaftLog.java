package com.cydato.core.replication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述：DataRaftLog
 * 核心功能：Holds data-plane Raft log entries in memory (optionally persisted to a WAL) and tracks commit, apply and compaction boundaries.
 * 业务场景：consensus / fault-tolerance path where correctness and crash-recovery depend on durable Raft state.
 * 注意事项：entries are written to the WAL before the in-memory log; commit and apply boundaries advance separately.
 *
 * <p>记录数据层 Raft 日志条目，支持按分区复制事件。
 * <b>提交与应用边界</b>：除 {@link #commitAndApply(long)} / {@link #commitAndApply(long, long)} 外，
 * {@link #setCommitIndex(long)} 只推进提交前沿；{@link #lastAppliedIndex} 只由 {@link #markApplied(long, long)} 等方法推进，
 * 二者必须分别推进，不可混同为同一阶段。</p>
 */
public final class DataRaftLog {

    private static final Logger log = LoggerFactory.getLogger(DataRaftLog.class);

    /**
     * 日志条目列表，使用 ConcurrentSkipListMap 支持并发读写和高效的范围查询
     * 按日志索引（index）排序，支持按索引范围的子视图操作
     */
    private final ConcurrentSkipListMap<Long, RaftLogEntry> entries = new ConcurrentSkipListMap<>();

    /**
     * 已提交的日志索引（初始为 -1 表示尚未提交任何条目）
     * 原子操作保证多线程安全读写（如 Leader 与 Follower 的并发访问）
     */
    private final AtomicLong commitIndex = new AtomicLong(-1);

    /**
     * 已应用的最大日志索引（初始为 -1 表示尚未应用任何条目）。
     * 与「过半确认」{@link #commitIndex} 含义不同。
     */
    private final AtomicLong lastAppliedIndex = new AtomicLong(-1);

    /**
     * lastAppliedIndex 对应的任期
     */
    private final AtomicLong lastAppliedTerm = new AtomicLong(0);

    /**
     * Last compacted index whose payload has been truncated out of the in-memory log.
     */
    private final AtomicLong compactedThroughIndex = new AtomicLong(-1);

    /**
     * 压缩边界索引对应的 term。
     */
    private final AtomicLong compactedThroughTerm = new AtomicLong(0);

    /** 磁盘持久化 WAL，null 表示纯内存模式 */
    private volatile DataRaftWal wal;

    /**
     * Entries appended before a WAL is attached are never written to it.
     */
    public void attachWal(DataRaftWal wal) {
        this.wal = wal;
    }

    public DataRaftWal getWal() {
        return wal;
    }

    /**
     * 从磁盘 WAL 恢复日志条目和 commitIndex。
     *
     * @return 恢复的条目数
     */
    public int recoverFromWal() throws IOException {
        // The volatile field is read once, so the null check and the use see the same WAL.
        DataRaftWal w = this.wal;
        if (w == null) {
            return 0;
        }
        List<RaftLogEntry> recovered = w.recover();
        for (RaftLogEntry entry : recovered) {
            // A recovered entry replaces any in-memory entry at the same index. The compaction and
            // applied boundaries are not restored here.
            entries.put(entry.index(), entry);
        }
        long walCommitIndex = w.getCommitIndex();
        if (walCommitIndex >= 0) {
            // max means recovery never lowers commitIndex. A WAL value of -1 is skipped.
            commitIndex.updateAndGet(c -> Math.max(c, walCommitIndex));
        }
        log.info("Recovered {} entries from WAL (commitIndex={})", recovered.size(), walCommitIndex);
        return recovered.size();
    }

    /**
     * 追加日志条目到日志中。
     * WAL 持久化在前（Raft fsync 语义），内存写入在后。
     */
    public void append(RaftLogEntry entry) {
        DataRaftWal w = this.wal;
        if (w != null) {
            try {
                // The WAL is written first. If it throws, the entry is never put in memory.
                w.append(entry);
            } catch (IOException e) {
                throw new DataRaftWalException("Failed to persist entry to WAL", e);
            }
        }
        // put replaces an entry at the same index and leaves later indexes in place. truncateFrom
        // removes a suffix.
        entries.put(entry.index(), entry);
    }

    public void appendAll(List<RaftLogEntry> entriesToAppend) {
        if (entriesToAppend.isEmpty()) return;
        DataRaftWal w = this.wal;
        if (w != null) {
            try {
                // The whole batch gets one WAL call. If it throws, none of the batch is added in
                // memory.
                w.appendAll(entriesToAppend);
            } catch (IOException e) {
                throw new DataRaftWalException("Failed to persist entries to WAL", e);
            }
        }
        for (RaftLogEntry entry : entriesToAppend) {
            entries.put(entry.index(), entry);
        }
    }

    /**
     * 根据日志索引获取日志条目
     *
     * @param index 日志条目的索引
     * @return 日志条目对象，若索引不存在则返回 null
     */
    public RaftLogEntry getEntry(long index) {
        return entries.get(index);
    }

    /**
     * 获取指定索引位置的日志条目的任期（Term）
     *
     * @param index 日志条目的索引
     * @return 任期值；索引恰为压缩边界时返回压缩边界的任期，否则若索引不存在则返回 0
     */
    public long getTermAt(long index) {
        RaftLogEntry e = entries.get(index);
        if (e != null) return e.term();
        // For an index removed by compaction, only the exact boundary keeps a term. Example: after
        // compacting through 99 at term 3, getTermAt(99) is 3 and getTermAt(50) is 0.
        if (index == compactedThroughIndex.get()) return compactedThroughTerm.get();
        // 0 also means unknown, so a missing index cannot be told apart from term 0.
        return 0;
    }

    public long getLastIndex() {
        return entries.isEmpty() ? -1 : entries.lastKey();
    }

    public long getLastTerm() {
        if (entries.isEmpty()) {
            return 0;
        }
        return entries.lastEntry().getValue().term();
    }

    public List<RaftLogEntry> getEntries(long fromIndex) {
        return new ArrayList<>(entries.tailMap(fromIndex).values());
    }

    public void truncateFrom(long fromIndex) {
        // Memory is cut first, then the WAL is rebuilt from all remaining entries. The cost grows
        // with log size.
        entries.tailMap(fromIndex).clear();
        DataRaftWal w = this.wal;
        if (w != null) {
            try {
                w.rewrite(new ArrayList<>(entries.values()));
            } catch (IOException e) {
                throw new DataRaftWalException("Failed to rewrite WAL after truncation", e);
            }
        }
        log.debug("Truncated log from index {} onwards, lastIndex now {}",
                fromIndex, getLastIndex());
    }

    /**
     * 压缩并移除指定索引之前的日志条目
     *
     * <p>移除所有索引小于等于 {@code throughIndex} 的日志条目，
     * 通常在快照（Snapshot）完成后调用以释放内存。</p>
     *
     * @param throughIndex 移除的上限索引（包含该索引）
     * @return 实际移除的日志条目数量
     */
    public int truncateBefore(long throughIndex) {
        RaftLogEntry boundaryEntry = entries.get(throughIndex);
        // The boundary term is read before the clear removes the entry. If the index is absent, 0
        // leaves the earlier boundary term unchanged.
        long boundaryTerm = boundaryEntry != null ? boundaryEntry.term() : 0L;
        ConcurrentNavigableMap<Long, RaftLogEntry> headMap = entries.headMap(throughIndex, true);
        int removed = headMap.size();
        headMap.clear();
        if (removed > 0) {
            // max keeps the boundary from moving back when a lower index is compacted later.
            compactedThroughIndex.updateAndGet(c -> Math.max(c, throughIndex));
            if (boundaryTerm > 0) {
                compactedThroughTerm.set(boundaryTerm);
            }
            DataRaftWal w = this.wal;
            if (w != null) {
                try {
                    w.rewrite(new ArrayList<>(entries.values()));
                } catch (IOException e) {
                    throw new DataRaftWalException("Failed to rewrite WAL after compaction", e);
                }
            }
            log.debug("Compacted {} entries through index {} (term={})", removed, throughIndex, boundaryTerm);
        }
        return removed;
    }

    /**
     * 清空日志，移除所有条目并重置 commitIndex。
     */
    public void clear() {
        entries.clear();
        // Only commitIndex is reset. The applied and compaction boundaries keep their values.
        commitIndex.set(-1);
        DataRaftWal w = this.wal;
        if (w != null) {
            try {
                w.rewrite(List.of());
            } catch (IOException e) {
                throw new DataRaftWalException("Failed to clear WAL", e);
            }
        }
    }

    /**
     * 获取日志的提交索引（commit index）。
     *
     * <p>提交索引是 Raft 共识协议中的提交边界，表示已被大多数节点复制的日志条目。
     * 只有索引 ≤ commitIndex 的日志条目才被视为已提交，不可回滚。</p>
     *
     * <p>初始值为 -1，表示尚未有任何提交的日志条目。</p>
     *
     * @return 当前的提交索引
     */
    public long getCommitIndex() {
        return commitIndex.get();
    }

    /**
     * 设置日志的提交索引。
     *
     * <p>该方法使用原子操作和单调递增语义，确保提交索引只能向前移动。
     * 如果传入的 index 不大于当前提交索引，则为无操作；否则同时持久化到 WAL（失败仅记录警告）。</p>
     *
     * <p>不推进已应用边界，应用须随后由 {@link #markApplied(long, long)} 或 {@link #commitAndApply(long)} 完成。</p>
     *
     * @param index 新的提交索引
     */
    public void setCommitIndex(long index) {
        // getAndUpdate returns the old value, so only a real advance is persisted. An equal or
        // lower index does nothing.
        long prev = commitIndex.getAndUpdate(current -> Math.max(current, index));
        if (index > prev) {
            DataRaftWal w = this.wal;
            if (w != null) {
                try {
                    w.persistCommitIndex(index);
                } catch (IOException e) {
                    // The failure is only logged. The in-memory commit index has already moved,
                    // and the WAL keeps its last persisted value.
                    log.warn("Failed to persist commitIndex to WAL: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * 同时推进已提交前沿与已应用前沿。
     */
    public void commitAndApply(long index, long term) {
        setCommitIndex(index);
        markApplied(index, term);
    }

    /** 与 {@link #commitAndApply(long, long)} 相同，从日志表取得 term；条目不存在时只推进提交前沿。 */
    public void commitAndApply(long index) {
        setCommitIndex(index);
        RaftLogEntry e = entries.get(index);
        // If the entry is missing, for example because it was compacted, commit still moves but
        // applied stays, since no term is known.
        if (e != null) {
            markApplied(index, e.term());
        }
    }

    /**
     * 单调推进「已应用」边界及其任期，与 {@link #setCommitIndex(long)} 独立。
     */
    public void markApplied(long index, long term) {
        lastAppliedIndex.updateAndGet(current -> Math.max(current, index));
        lastAppliedTerm.updateAndGet(current -> index >= lastAppliedIndex.get() ? Math.max(current, term) : current);
    }

    public long getLastAppliedIndex() {
        return lastAppliedIndex.get();
    }

    /**
     * This sets the value with no max rule, so it can move the applied index backward.
     */
    public void setLastAppliedIndex(long index) {
        lastAppliedIndex.set(index);
    }

    public long getLastAppliedTerm() {
        return lastAppliedTerm.get();
    }

    public void setLastAppliedTerm(long term) {
        lastAppliedTerm.set(term);
    }

    public long getCompactedThroughIndex() {
        return compactedThroughIndex.get();
    }

    public long getCompactedThroughTerm() {
        return compactedThroughTerm.get();
    }

    public long getFirstIndex() {
        return entries.isEmpty() ? -1 : entries.firstKey();
    }

    /**
     * Clears all log entries, in memory and in the WAL, and resets the compaction boundary to the specified snapshot coordinates.
     * Used to align a follower with a leader's installed snapshot.
     */
    public void resetToSnapshot(long lastIndex, long lastTerm) {
        entries.clear();
        // The boundary is set outright, even below its old value. commitIndex only moves up
        // through max. Applied index and term are overwritten with the snapshot point, and the WAL
        // is emptied.
        compactedThroughIndex.set(lastIndex);
        compactedThroughTerm.set(lastTerm);
        commitIndex.updateAndGet(c -> Math.max(c, lastIndex));
        lastAppliedIndex.set(lastIndex);
        lastAppliedTerm.set(lastTerm);
        DataRaftWal w = this.wal;
        if (w != null) {
            try {
                w.rewrite(List.of());
            } catch (IOException e) {
                throw new DataRaftWalException("Failed to clear WAL after snapshot reset", e);
            }
        }
        log.info("Log reset to snapshot: lastIndex={}, lastTerm={}", lastIndex, lastTerm);
    }

    /**
     * 获取当前日志的条目数量
     *
     * @return 日志中条目的总数
     */
    public int size() {
        return entries.size();
    }

    /**
     * 判断日志是否为空
     *
     * @return true 如果日志中没有任何条目，否则 false
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public static class DataRaftWalException extends RuntimeException {
        public DataRaftWalException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
