/*
 * Names the phases of a suit's call, flight, attachment and return, and byId turns a stored
 * ordinal back into a state, falling back to IDLE when out of range.
 */
package com.soldemex.ironmanmark85.entity;

public enum Mark7SuitState {
    IDLE,CALLED,COMPACT_FLIGHT,UNFOLDING,PART_SEPARATION,HIGH_SPEED_APPROACH,CURVE_ALIGN,ATTACHING,LOCKED,FULLY_EQUIPPED,
    DETACHING,REFOLDING,REMOTE_CONTROL,DAMAGED,JARVIS_AUTO,RENDEZVOUS,RESCUING,RETURNING;

    public static Mark7SuitState byId(int id) {
        Mark7SuitState[] values = values();
        return id >= 0 && id < values.length ? values[id] : IDLE;
    }
}
