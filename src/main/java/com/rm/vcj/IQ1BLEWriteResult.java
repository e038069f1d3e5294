/*
 * Outcome of a write: it succeeded, timed out or failed.
 */
package com.rm.vcj;

public enum IQ1BLEWriteResult {
    success,
    timeout,
    failed
}
