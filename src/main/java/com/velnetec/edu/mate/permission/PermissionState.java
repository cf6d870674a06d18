/*
 * Immutable record of three permission results, fixed in the constructor and read through public
 * final fields.
 */
package com.velnetec.edu.mate.permission;

/**
 * What the access probe found for the three general permissions.
 */
public class PermissionState {

    public final boolean sdcardGranted;
    public final boolean locationGranted;
    public final boolean callsGranted;

    public PermissionState(boolean sdcardGranted, boolean locationGranted, boolean callsGranted) {
        this.sdcardGranted = sdcardGranted;
        this.locationGranted = locationGranted;
        this.callsGranted = callsGranted;
    }

    /**
     * True only when all three flags are true; for example, storage and location granted with
     * calls denied gives false.
     */
    public boolean isAllGranted() {
        return sdcardGranted && locationGranted && callsGranted;
    }
}
