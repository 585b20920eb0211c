/*
 * Keeps one node's durable Raft state in a single file, data-raft.wal: a fixed 512-byte header
 * with term, vote and commit index, then a run of framed log entries. Every write of the header or
 * of frames is made under writeLock and followed by channel.force(true), so a call that returns
 * means its bytes reached the device. The constructor opens or creates the file but leaves
 * writePosition at the end of the header. recover() then walks the frames, cuts the file at the
 * first bad one and moves writePosition there. rewrite replaces all frames, keeps a backup copy
 * until the new content is synced, and leaves the header as it was.
 */
package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.EventSerializer;
import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.common.util.FileBackup;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述：DataRaftWal
 * 核心功能：Write-ahead log: frames each record (magic + length + body + CRC), appends durably, and replays the tail on recover.
 * 业务场景：storage / recovery layer that must survive crashes without data loss or silent corruption.
 * 注意事项：WAL only works if the covered write is synced before it is reported durable.
 *
 * <p>
 * WAL 文件物理格式（二进制，大端序）：
 *
 * <pre>
 * ┌────────────────────────────────────────────────────────┐
 * │ Header (512 bytes)                                      │
 * │   offset 0.. 3 : magic "DWAL" (0x4457414C)              │
 * │   offset 4..11 : currentTerm (long, 8B)                 │
 * │   offset 12..13: votedFor length (short, 2B)            │
 * │   offset 14..  : votedFor (UTF-8, 可变长度)              │
 * │   随后 8 bytes : commitIndex (long, 8B)                  │
 * │   填充到 512 bytes                                      │
 * ├────────────────────────────────────────────────────────┤
 * │ Log Entry #1                                            │
 * │   magic: 0x44524C01                : 4B                 │
 * │   length:                          : 4B (payload 长度)    │
 * │   payload: (条目二进制编码)         : N bytes             │
 * │   CRC32:                           : 4B (payload 校验)    │
 * ├────────────────────────────────────────────────────────┤
 * │ Log Entry #2 ...                                       │
 * │ ...                                                     │
 * └────────────────────────────────────────────────────────┘
 * </pre>
 *
 * <p>
 * 校验策略：每条 Entry 包含 CRC32 校验码，recover 时验证。
 * 截断策略：检测到损坏或不完整条目时，停止恢复并将文件截断到该位置（安全截断）。
 * </p>
 *
 * <p>
 * 包作用域设计：内部常量 FILE_MAGIC、ENTRY_MAGIC 为 package-private 可见性，仅供同包使用。
 * </p>
 */
public final class DataRaftWal implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(DataRaftWal.class);

    /** WAL 文件魔数： "DWAL" (0x4457414C) */
    static final int FILE_MAGIC = 0x4457414C;

    /** 日志条目魔数： 0x44524C01 */
    static final int ENTRY_MAGIC = 0x44524C01;

    /** Header 固定大小（字节），留出扩展空间 */
    private static final int HEADER_SIZE = 512;

    /** 每条日志条目的固定开销：magic(4) + length(4) + crc(4) */
    private static final int ENTRY_OVERHEAD = 12;

    private final Path walFile;
    private final RandomAccessFile raf;
    /**
     * Every read, write and truncate below passes an explicit offset, so the channel's own
     * position is never relied on.
     */
    private final FileChannel channel;
    /**
     * Taken by the header writers, append, appendAll and rewrite; recover, flush and close do not
     * take it.
     */
    private final ReentrantLock writeLock = new ReentrantLock();

    /** 事件序列化器，默认 Protobuf */
    private final EventSerializer serializer;

    /** 当前持久化的任期（term） */
    private long currentTerm;

    /** 当前持久化的投票对象 nodeId */
    private String votedFor;

    /** 当前持久化的 commitIndex */
    private long commitIndex = -1;

    /** 当前写入位置 */
    private long writePosition;

    /**
     * 构造 DataRaftWal 实例。
     *
     * @param dir WAL 文件所在目录
     * @throws IOException 创建或打开文件失败
     */
    public DataRaftWal(Path dir) throws IOException {
        // Event bytes go straight to the serializer, so a file must be read back with the same
        // serializer that wrote it.
        this(dir, ProtobufEventSerializer.INSTANCE);
    }

    /**
     * 构造 DataRaftWal 实例，可指定自定义序列化器。
     *
     * @param dir        WAL 文件所在目录
     * @param serializer 事件序列化器（内部使用）
     * @throws IOException 创建或打开文件失败
     */
    public DataRaftWal(Path dir, EventSerializer serializer) throws IOException {
        Files.createDirectories(dir);
        this.walFile = dir.resolve("data-raft.wal");
        this.serializer = serializer;
        // Runs before the existence check and the open, so whatever it leaves at walFile is what
        // the rest of the constructor reads; rewrite brackets its overwrite with FileBackup.keep
        // and drop on the same path.
        FileBackup.restoreIfLeft(walFile);

        boolean existing = Files.exists(walFile);
        this.raf = new RandomAccessFile(walFile.toFile(), "rw");
        this.channel = raf.getChannel();

        // A file shorter than HEADER_SIZE, including the empty one RandomAccessFile has just
        // created, is treated as new and gets a fresh header; a full-size header with the wrong
        // magic makes readHeader throw instead.
        if (existing && channel.size() >= HEADER_SIZE) {
            // 恢复已有文件
            readHeader();
        } else {
            // 创建新文件
            currentTerm = 0;
            votedFor = null;
            // commitIndex keeps its field default of -1, and the fresh header records that value.
            writePosition = HEADER_SIZE;
            writeHeader();
            // Forced so the header is on disk before any frame is written after it.
            channel.force(true);
        }

        log.info("DataRaftWal opened: {} (term={}, votedFor={}, commitIndex={})",
                walFile, currentTerm, votedFor, commitIndex);
    }

    // ==================== 核心操作 ====================

    /**
     * 获取当前持久化的任期。
     */
    public long getCurrentTerm() {
        return currentTerm;
    }

    /**
     * 获取当前持久化的投票对象。
     */
    public String getVotedFor() {
        return votedFor;
    }

    /**
     * 获取当前持久化的 commitIndex。
     */
    public long getCommitIndex() {
        return commitIndex;
    }

    /**
     * 持久化任期和投票信息。
     *
     * @param term      新任期
     * @param votedFor  投票对象节点 ID
     * @throws IOException 写入失败
     */
    public void persistTermAndVote(long term, String votedFor) throws IOException {
        // The whole header is rebuilt from the fields, so commitIndex is written again with its
        // current value next to the new term and vote.
        writeLock.lock();
        try {
            this.currentTerm = term;
            this.votedFor = votedFor;
            writeHeader();
            channel.force(true);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 持久化 commitIndex。
     *
     * @param commitIndex 已提交的日志索引
     * @throws IOException 写入失败
     */
    public void persistCommitIndex(long commitIndex) throws IOException {
        writeLock.lock();
        try {
            // Any value is accepted here, even a lower one; DataRaftLog.setCommitIndex only calls
            // this when its own maximum rises. Term and vote are written again unchanged.
            this.commitIndex = commitIndex;
            writeHeader();
            channel.force(true);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 追加单条日志条目到磁盘（含 CRC32 校验）。
     * 写入后立即 fsync，保证 Raft 持久化语义。
     *
     * @param entry 要持久化的日志条目
     * @throws IOException 写入或 fsync 失败
     */
    public void append(RaftLogEntry entry) throws IOException {
        writeLock.lock();
        try {
            // DataRaftLog.append calls this before putting the entry in its map, so an IOException
            // here leaves the in-memory log unchanged.
            writeEntry(entry);
            channel.force(true);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 批量追加日志条目到磁盘，一次 fsync。
     *
     * @param entries 要持久化的日志条目列表
     * @throws IOException 写入或 fsync 失败
     */
    public void appendAll(List<RaftLogEntry> entries) throws IOException {
        if (entries.isEmpty())
            return;
        writeLock.lock();
        try {
            for (RaftLogEntry entry : entries) {
                writeEntry(entry);
            }
            // One force covers the whole batch. If writeEntry throws part way, the frames already
            // written stay in the file and writePosition has moved past them, but no force runs.
            channel.force(true);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 从磁盘恢复所有日志条目。
     * 逐条读取并校验 CRC32，遇到损坏条目时安全截断。
     *
     * @return 成功恢复的日志条目列表
     * @throws IOException 读取失败
     */
    public List<RaftLogEntry> recover() throws IOException {
        List<RaftLogEntry> entries = new ArrayList<>();
        long pos = HEADER_SIZE;
        long fileSize = channel.size();

        // Each frame needs at least magic, length and CRC (12 bytes); a tail shorter than that
        // ends the scan and is cut off below.
        while (pos + ENTRY_OVERHEAD <= fileSize) {
            // 读取 magic + length
            ByteBuffer headerBuf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
            int read = channel.read(headerBuf, pos);
            if (read < 8)
                break; // 文件末尾不完整

            headerBuf.flip();
            int magic = headerBuf.getInt();
            int length = headerBuf.getInt();

            if (magic != ENTRY_MAGIC) {
                // 魔数无效，可能是损坏或文件截断点
                log.warn("DataRaftWal: invalid entry magic at pos {}, stopping recovery", pos);
                break;
            }

            // 校验 length 合理性
            if (length < 0 || pos + ENTRY_OVERHEAD + length > fileSize) {
                // 不完整的条目（crash 时最后一次写入未完成）
                log.warn("DataRaftWal: truncated entry at pos {}, stopping recovery", pos);
                // A negative length, or one that runs past the end, is read as a write cut short
                // by a crash. For example, a frame at 512 claiming 100 payload bytes in a 600-byte
                // file needs 512 + 12 + 100 = 624 bytes.
                break;
            }

            // 读取 payload + CRC
            ByteBuffer payloadBuf = ByteBuffer.allocate(length + 4).order(ByteOrder.BIG_ENDIAN);
            // The length test above guarantees that length + 4 bytes exist after pos + 8, enough
            // for the payload and the CRC.
            channel.read(payloadBuf, pos + 8);
            payloadBuf.flip();

            byte[] payload = new byte[length];
            payloadBuf.get(payload);
            int storedCrc = payloadBuf.getInt();

            // CRC32 校验
            CRC32 crc = new CRC32();
            crc.update(payload);
            // The CRC covers the payload only, not magic or length; the cast keeps the low 32
            // bits, the same form writeEntry stores.
            int actualCrc = (int) crc.getValue();

            if (storedCrc != actualCrc) {
                log.warn("DataRaftWal: CRC mismatch at pos {}, stopping recovery", pos);
                break;
            }

            // 反序列化
            try {
                RaftLogEntry entry = deserializeEntry(payload);
                entries.add(entry);
                // A 100-byte payload at pos 512 moves pos to 624, the start of the next frame.
                pos += ENTRY_OVERHEAD + length;
            } catch (Exception e) {
                log.warn("DataRaftWal: failed to deserialize entry at pos {}: {}", pos, e.getMessage());
                break;
            }
        }

        // 安全截断：移除尾部损坏数据
        writePosition = pos;
        // Everything from the first unreadable frame onward is removed, even readable frames after
        // it; when every frame was valid, pos equals fileSize and nothing is cut.
        if (pos < fileSize) {
            channel.truncate(pos);
        }

        log.info("DataRaftWal recovered {} entries", entries.size());
        // Returned in file order; DataRaftLog.recoverFromWal keys them by index, so a later frame
        // with the same index replaces an earlier one.
        return entries;
    }

    /**
     * 重写 WAL 文件（用于日志截断后的清理）。
     *
     * @param validEntries 需要保留的有效条目
     * @throws IOException 重写失败
     */
    public void rewrite(List<RaftLogEntry> validEntries) throws IOException {
        writeLock.lock();
        try {
            // A durable copy of the current file stays until the rewrite has reached disk.
            channel.force(true);
            // The force above makes sure the copy taken here includes every earlier append.
            FileBackup.keep(walFile);

            // Frames are overwritten in place from the end of the header; the header is not
            // written, so term, vote and commitIndex carry over.
            writePosition = HEADER_SIZE;
            for (RaftLogEntry entry : validEntries) {
                writeEntry(entry);
            }
            // Cuts off old frames beyond the new end. With an empty list, as DataRaftLog.clear and
            // resetToSnapshot pass, the file shrinks to the 512-byte header.
            channel.truncate(writePosition);
            channel.force(true);
            // drop is reached only after the new content is forced; if anything above throws, the
            // call is skipped.
            FileBackup.drop(walFile);
            log.debug("DataRaftWal rewritten with {} entries", validEntries.size());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 强制刷盘。
     *
     * @throws IOException 刷盘失败
     */
    public void flush() throws IOException {
        channel.force(true);
    }

    @Override
    public void close() throws IOException {
        channel.force(true);
        channel.close();
        raf.close();
        log.info("DataRaftWal closed: {}", walFile);
    }

    // ==================== 内部实现 ====================

    private void writeEntry(RaftLogEntry entry) throws IOException {
        // Builds magic, length, payload and CRC in one buffer and writes it at writePosition with
        // one positional write; callers hold writeLock and force afterwards. A 78-byte payload
        // makes a 90-byte frame.
        byte[] payload = serializeEntry(entry);

        CRC32 crc = new CRC32();
        crc.update(payload);
        int crcValue = (int) crc.getValue();

        ByteBuffer buf = ByteBuffer.allocate(ENTRY_OVERHEAD + payload.length).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(ENTRY_MAGIC);
        buf.putInt(payload.length);
        buf.put(payload);
        buf.putInt(crcValue);
        buf.flip();

        channel.write(buf, writePosition);
        writePosition += ENTRY_OVERHEAD + payload.length;
    }

    private byte[] serializeEntry(RaftLogEntry entry) {
        byte[] topicBytes = entry.topic().getBytes(StandardCharsets.UTF_8);
        List<StreamEvent> events = entry.events();
        // 预先序列化所有事件并计算总大小
        byte[][] serializedEvents = new byte[events.size()][];
        // Events are serialized first so the exact total is known before allocating; each costs a
        // 4-byte length prefix plus its bytes.
        int eventsSize = 0;
        for (int i = 0; i < events.size(); i++) {
            serializedEvents[i] = serializer.serialize(events.get(i));
            eventsSize += 4 + serializedEvents[i].length;
        }
        // Fixed fields are term 8, index 8, partition 4, timestamp 8, topic length 2 and event
        // count 4. For example, topic "orders" (6 bytes) and events of 10 and 20 bytes give 30 + 6
        // + 4 + 14 + 24 = 78.
        int totalSize = 8 + 8 + 4 + 8 + 2 + topicBytes.length + 4 + eventsSize;

        ByteBuffer buf = ByteBuffer.allocate(totalSize).order(ByteOrder.BIG_ENDIAN);
        buf.putLong(entry.term());
        buf.putLong(entry.index());
        buf.putInt(entry.partition());
        buf.putLong(entry.timestamp());
        buf.putShort((short) topicBytes.length);
        buf.put(topicBytes);
        buf.putInt(events.size());
        for (byte[] serialized : serializedEvents) {
            buf.putInt(serialized.length);
            buf.put(serialized);
        }

        // The buffer is filled exactly to its capacity, so the backing array is the whole payload.
        return buf.array();
    }

    /**
     * Reads fields in the order serializeEntry wrote them. Data that is too short or has bad
     * lengths makes ByteBuffer or array allocation throw, which recover catches and treats as the
     * end of the log.
     */
    private RaftLogEntry deserializeEntry(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        long term = buf.getLong();
        long index = buf.getLong();
        int partition = buf.getInt();
        long timestamp = buf.getLong();
        short topicLen = buf.getShort();
        byte[] topicBytes = new byte[topicLen];
        buf.get(topicBytes);
        String topic = new String(topicBytes, StandardCharsets.UTF_8);
        int eventCount = buf.getInt();
        List<StreamEvent> events = new ArrayList<>(eventCount);
        for (int i = 0; i < eventCount; i++) {
            // 读取单个事件的序列化长度，再反序列化该事件
            int eventLen = buf.getInt();
            byte[] eventBytes = new byte[eventLen];
            buf.get(eventBytes);
            events.add(serializer.deserialize(eventBytes));
        }
        // The constructor takes topic before partition and timestamp last, unlike the byte order.
        return new RaftLogEntry(term, index, topic, partition, events, timestamp);
    }

    private void writeHeader() throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(FILE_MAGIC);
        buf.putLong(currentTerm);
        byte[] votedForBytes = votedFor != null ? votedFor.getBytes(StandardCharsets.UTF_8) : new byte[0];
        buf.putShort((short) votedForBytes.length);
        buf.put(votedForBytes);
        buf.putLong(commitIndex);
        // Setting position to HEADER_SIZE before flip makes the limit 512, so the full header is
        // written, zero-padded after commitIndex. A 6-byte votedFor puts commitIndex at offsets 20
        // to 27. The 22 fixed bytes leave 490 for votedFor; a longer one makes put throw.
        buf.position(HEADER_SIZE);
        buf.flip();
        channel.write(buf, 0);
    }

    private void readHeader() throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        channel.read(buf, 0);
        buf.flip();

        int magic = buf.getInt();
        // The constructor then fails instead of reading frames from a file of another format.
        if (magic != FILE_MAGIC) {
            throw new IOException("Invalid DataRaftWal file magic: 0x" + Integer.toHexString(magic));
        }

        currentTerm = buf.getLong();
        short votedForLen = buf.getShort();
        // Length 0 becomes null, so an empty-string vote reads back as null.
        if (votedForLen > 0) {
            byte[] votedForBytes = new byte[votedForLen];
            buf.get(votedForBytes);
            votedFor = new String(votedForBytes, StandardCharsets.UTF_8);
        } else {
            votedFor = null;
        }
        commitIndex = buf.getLong();
        // Frames are not scanned here; recover() moves writePosition to the end of the valid data.
        writePosition = HEADER_SIZE;
    }
}
