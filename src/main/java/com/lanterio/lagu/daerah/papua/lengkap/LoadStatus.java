/*
 * A plain set of states with no behaviour. Because values are stored by name, renaming a constant
 * breaks reading stored values.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Status of a playlist manager's load, expansion and save, stored and broadcast by name.
 */
public enum LoadStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
