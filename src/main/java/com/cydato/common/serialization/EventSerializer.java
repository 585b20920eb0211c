/*
 * Defines a pair of conversions between an event and a byte array.
 */
package com.cydato.common.serialization;

import com.cydato.common.event.StreamEvent;

/**
 * Turns events into bytes and back.
 */
public interface EventSerializer {

    byte[] serialize(StreamEvent event);

    StreamEvent deserialize(byte[] data);
}
