/*
 * Pairs two byte counts, bytes and currentBytes, for update progress.
 */
package com.cybenex.tame

class UpdateByteProgress(val bytes: Long, val currentBytes: Long)
