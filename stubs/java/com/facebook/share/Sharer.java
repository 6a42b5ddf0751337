/* Stand-in for Facebook's Sharer: only its Result type is named. */
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
