package com.cydato.core.cluster;

import com.cydato.common.util.Preconditions;

/**
 * Same-JVM transport backed by a {@link ControllerNode} instance.
 *
 * <p>Wraps the provided controller directly, delegating all calls to it
 * without serialization or network overhead. Controller listeners are
 * registered directly to receive in-process notifications.</p>
 */
public class LocalControllerTransport implements ControllerTransport {

    private final ControllerNode controller;

    /**
     * @param controller the controller node to delegate to
     */
    public LocalControllerTransport(ControllerNode controller) {
        this.controller = Preconditions.requireNonNull(controller, "controller");
    }

    @Override
    public long fetchEpoch() {
        // Only STOPPED and FAILED are refused. Other states are served, so a fetch can succeed
        // while isAvailable returns false.
        requireRunning();
        return controller.getEpoch();
    }

    @Override
    public ControllerState.ControllerSnapshot fetchMetadata() {
        requireRunning();
        return controller.getState().snapshot();
    }

    @Override
    public boolean isAvailable() {
        // This is stricter than requireRunning: only LEADER or FOLLOWER count as available.
        var state = controller.getLifecycleState();
        return state == ControllerNode.State.LEADER || state == ControllerNode.State.FOLLOWER;
    }

    @Override
    public void addListener(ControllerNode.MetadataChangeListener listener) {
        // Registration goes straight to the controller with no lifecycle check, so it also works
        // on a stopped node.
        controller.addListener(listener);
    }

    @Override
    public void removeListener(ControllerNode.MetadataChangeListener listener) {
        controller.removeListener(listener);
    }

    private void requireRunning() {
        var state = controller.getLifecycleState();
        if (state == ControllerNode.State.STOPPED || state == ControllerNode.State.FAILED) {
            throw new ControllerUnavailableException(
                    "Controller node '" + controller.getNodeId() + "' is " + state);
        }
    }
}
