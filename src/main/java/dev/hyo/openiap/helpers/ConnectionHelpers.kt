/*
 * isConnectionAttemptCurrent is true only when generations match, the attempt is live and its
 * client is published.
 */
package dev.hyo.openiap.helpers

internal fun isConnectionAttemptCurrent(
    expectedGeneration: Int,
    attemptGeneration: Int,
    isLiveAttempt: Boolean,
    isPublishedClient: Boolean
) = expectedGeneration == attemptGeneration && isLiveAttempt && isPublishedClient
