package com.cydato.core.cluster;

/**
 * Read-only access to the controller's metadata: epoch, metadata snapshot,
 * availability and change listeners.
 */
public interface ControllerTransport {

    /**
     * Comparable with a snapshot's version to tell whether metadata changed.
     */
    long fetchEpoch();

    ControllerState.ControllerSnapshot fetchMetadata();

    boolean isAvailable();

    void addListener(ControllerNode.MetadataChangeListener listener);

    void removeListener(ControllerNode.MetadataChangeListener listener);
}
