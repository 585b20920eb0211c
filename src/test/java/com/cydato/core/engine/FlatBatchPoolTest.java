/*
 * Stresses FlatBatchPool from eight threads that each check out a batch 100,000 times, write their
 * own id as the timestamp of one event, and release it. Any batch seen with an extra event or
 * another thread's id is counted.
 */
package com.cydato.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class FlatBatchPoolTest {

    @Test
    void aBatchIsNeverHandedToTwoUsersAtOnceAndEveryReleaseComesBack() throws Exception {
        FlatBatchPool pool = new FlatBatchPool(4, 8, 256);
        AtomicInteger shared = new AtomicInteger();
        List<Thread> users = IntStream.range(0, 8).mapToObj(id -> Thread.ofPlatform().start(() -> {
            for (int i = 0; i < 100_000; i++) {
                FlatEventBatch batch = pool.checkout();
                batch.add(id, 0, 0, new byte[1]);
                // A batch held by two threads at once would show size 2 or a foreign id. The size
                // check also expects checkout to hand out an emptied batch.
                if (batch.size() != 1 || batch.timestamp(0) != id) {
                    shared.incrementAndGet();
                }
                pool.release(batch);
            }
        })).toList();
        for (Thread user : users) {
            user.join();
        }
        assertEquals(0, shared.get());
        // Four available once every thread has joined means no release was lost.
        assertEquals(4, pool.availableCount());
    }
}
