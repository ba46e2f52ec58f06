/*
 * Keeps a plain busy flag: beginTrial takes it, and allowTrial or abortTrial releases it. Every
 * successful beginTrial needs one of those two afterwards, or later checks keep getting false.
 */
package com.velderel.prime.mobile;

/**
 * Lets one access check hold the access panel at a time.
 */
final class SharedPanelGate {

    private boolean busy;

    /**
     * Takes the gate, or answers false while another check holds it.
     */
    boolean beginTrial() {
        if (busy) return false;
        busy = true;
        return true;
    }

    /**
     * Gives the gate back and answers whether the trial may run its lease; nothing here closes
     * the panel to a trial.
     */
    boolean allowTrial() {
        busy = false;
        return true;
    }

    void abortTrial() {
        busy = false;
    }
}
