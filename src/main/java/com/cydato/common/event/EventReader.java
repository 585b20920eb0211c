/*
 * Defines reading up to maxEvents events of one partition, starting at fromOffset.
 */
package com.cydato.common.event;

import java.util.List;

/**
 * Reads events of one partition from an offset.
 */
public interface EventReader {

    List<StreamEvent> read(String topic, int partition, long fromOffset, int maxEvents);
}
