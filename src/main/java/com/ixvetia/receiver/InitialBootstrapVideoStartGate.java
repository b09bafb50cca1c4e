/*
 * Allows video start unless initialization runs on creation and the initial contract did not
 * request it.
 */
package com.ixvetia.receiver;

final class InitialBootstrapVideoStartGate {
    private InitialBootstrapVideoStartGate() {
    }

    static boolean allows(boolean initializationOnCreation, boolean requestedByInitialContract) {
        return !initializationOnCreation || requestedByInitialContract;
    }
}
