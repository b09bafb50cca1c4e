package com.ixvetia.receiver;

/**
 * Stateless decision on whether the initial bootstrap must run again after teardown.
 */
final class InitialBootstrapLifecycleGate {
    private InitialBootstrapLifecycleGate() {
    }

    static boolean requiredAfterReceiverTeardown(boolean initializationOnCreation,
                                                 boolean pendingAdoption) {
        // Either condition keeps the initial bootstrap required after teardown.
        return pendingAdoption || initializationOnCreation;
    }
}
