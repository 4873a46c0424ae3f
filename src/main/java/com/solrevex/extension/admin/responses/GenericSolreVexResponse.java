/*
 * Contract for responses rendered as tables; toInstant maps epoch milliseconds to an Instant, with
 * zero meaning null.
 */
package com.solrevex.extension.admin.responses;

import com.solrevex.belt.table.Table;

import java.time.Instant;

/**
 * Generic solrevex API response.
 */
public interface GenericSolreVexResponse {
    Table toTable();

    static Instant toInstant(long value) {
        return value == 0 ? null : Instant.ofEpochMilli(value);
    }
}
