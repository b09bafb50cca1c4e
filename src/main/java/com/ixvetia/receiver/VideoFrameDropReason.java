/*
 * Names the reasons a tracked video frame can end without reaching the surface. The predicates
 * below sort every constant into exactly one of three groups: fifteen confirmed drops, four
 * expired observations and two abandoned ones. VideoFrameTelemetrySnapshot reads its per-reason
 * counts by ordinal(), so adding, removing or reordering constants changes which array slot each
 * reason maps to.
 */
package com.ixvetia.receiver;

public enum VideoFrameDropReason {
    PARSE_OR_VALIDATION,
    REORDER_TIMEOUT_OR_SKIP,

    FEC_UNRECOVERABLE,
    ACCESS_UNIT_INCOMPLETE,
    ACCESS_UNIT_DAMAGED,
    ACCESS_UNIT_TOO_LARGE,

    LATEST_INCOMING_REJECTED,
    LATEST_QUEUE_REPLACED,
    LATEST_QUEUE_FULL,
    LATEST_QUEUE_STALE,

    DECODER_GENERATION_MISMATCH,
    DECODER_UNAVAILABLE,
    DECODER_INPUT_TIMEOUT,
    DECODER_INPUT_REJECTED,
    DECODER_OUTPUT_SUPERSEDED,

    DECODER_OUTPUT_UNMATCHED,
    DECODER_OUTPUT_TIMEOUT,

    SESSION_RESET,
    SESSION_STOPPED,
    TRACE_CAPACITY_EVICTED,
    TRACE_TIMEOUT;

    /**
     * True for the fifteen constants from PARSE_OR_VALIDATION through DECODER_OUTPUT_SUPERSEDED;
     * neither method below reports any of them.
     */
    public boolean isConfirmedDrop() {
        switch (this) {
            case PARSE_OR_VALIDATION:
            case REORDER_TIMEOUT_OR_SKIP:
            case FEC_UNRECOVERABLE:
            case ACCESS_UNIT_INCOMPLETE:
            case ACCESS_UNIT_DAMAGED:
            case ACCESS_UNIT_TOO_LARGE:
            case LATEST_INCOMING_REJECTED:
            case LATEST_QUEUE_REPLACED:
            case LATEST_QUEUE_FULL:
            case LATEST_QUEUE_STALE:
            case DECODER_GENERATION_MISMATCH:
            case DECODER_UNAVAILABLE:
            case DECODER_INPUT_TIMEOUT:
            case DECODER_INPUT_REJECTED:
            case DECODER_OUTPUT_SUPERSEDED:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for the two decoder-output reasons and the two trace reasons, all of which
     * isConfirmedDrop rejects.
     */
    public boolean isExpiredObservation() {
        switch (this) {
            case DECODER_OUTPUT_UNMATCHED:
            case DECODER_OUTPUT_TIMEOUT:
            case TRACE_CAPACITY_EVICTED:
            case TRACE_TIMEOUT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the two session constants; together with the two methods above this accounts for all 21
     * reasons.
     */
    public boolean isAbandonedObservation() {
        return this == SESSION_RESET || this == SESSION_STOPPED;
    }
}
