/*
 * Holds one acceptance flag, which is final and has no setter, so it is fixed at construction.
 */
package com.ralmefen.homecenter.wearcommons.model;

public class WearAppAcceptance {

    private final boolean isAccepted;

    public WearAppAcceptance(boolean isAccepted) {
        this.isAccepted = isAccepted;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

}
