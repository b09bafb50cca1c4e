/*
 * Lets one credential adoption run at a time: begin returns false while one is running, finish
 * releases it, and ordinary authentication is refused in between.
 */
package com.ixvetia.receiver;

/**
 * Reserves ordinary startup authentication while a credential adoption is in progress.
 */
final class InitialBootstrapCredentialAdoptionGate {
    private boolean adopting;

    boolean begin() {
        if (adopting) return false;
        adopting = true;
        return true;
    }

    void finish() {
        adopting = false;
    }

    boolean allowsOrdinaryAuthentication(boolean hostPreselection, boolean initializationBlocked) {
        return !adopting && !hostPreselection && !initializationBlocked;
    }

    static boolean shouldRequestOrdinarySession(boolean allowed, boolean alreadyRequested,
                                                String sessionToken) {
        // A null or empty token counts as no session yet.
        return allowed && !alreadyRequested && (sessionToken == null || sessionToken.length() == 0);
    }
}
