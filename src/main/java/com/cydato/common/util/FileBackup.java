/*
 * Keeps a backup copy next to a file while it is rewritten: call keep before the rewrite, drop
 * after the new contents have reached disk, and restoreIfLeft when reopening. Each step ends by
 * flushing the parent directory so that the rename or delete itself survives a crash.
 */
package com.cydato.common.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * A durable copy ({@code <file>.bak}) kept while a log file is rewritten in place, so that opening
 * the log after a crash finds either the old or the new contents.
 */
public final class FileBackup {

    private FileBackup() {
    }

    /** Puts back a copy that an unfinished rewrite left, which holds the last complete contents. */
    public static void restoreIfLeft(Path file) throws IOException {
        Path backup = backupOf(file);
        if (Files.exists(backup)) {
            // An atomic move both restores the file and removes the backup in one rename, instead
            // of a copy followed by a delete.
            Files.move(backup, file, StandardCopyOption.ATOMIC_MOVE);
            forceDirectory(file.getParent());
        }
    }

    /** Copies the file, already forced by its writer, to its backup through a forced temporary file. */
    public static void keep(Path file) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.copy(file, tmp, StandardCopyOption.REPLACE_EXISTING);
        try (FileChannel tmpChannel = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
            // The temporary copy is forced before the rename, so the .bak name is never given to
            // partly written data.
            tmpChannel.force(true);
        }
        Files.move(tmp, backupOf(file), StandardCopyOption.ATOMIC_MOVE);
        forceDirectory(file.getParent());
    }

    /** Drops the backup once the rewritten file has reached disk. */
    public static void drop(Path file) throws IOException {
        // Files.delete throws if the backup is absent, so drop must come after a keep.
        Files.delete(backupOf(file));
        forceDirectory(file.getParent());
    }

    private static Path backupOf(Path file) {
        return file.resolveSibling(file.getFileName() + ".bak");
    }

    private static void forceDirectory(Path dir) {
        // Failures are ignored, so the flush is best effort on platforms where directories cannot
        // be opened.
        try (FileChannel dirChannel = FileChannel.open(dir, StandardOpenOption.READ)) {
            dirChannel.force(true);
        } catch (IOException e) {
            // Not every platform allows opening a directory for a flush.
        }
    }
}
