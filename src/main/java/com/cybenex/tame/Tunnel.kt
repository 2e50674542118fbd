/*
 * Holds an optional function, set by one side, for another side to call.
 */
package com.cybenex.tame

class Tunnel<T> {
    var sender: (() -> T)? = null
}
