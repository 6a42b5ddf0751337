/*
 * Two-value enum naming the runtime environment: Unity, or any other.
 */
package com.gt.poputar;

public enum CurrentEnv {
    Unity,
    Other;
}
