/*
 * A start and end pair, with no check on their order.
 */
package com.cybenex.tame

class TimegridField(val start: Int, val end: Int)
