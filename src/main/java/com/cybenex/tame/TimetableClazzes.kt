package com.cybenex.tame

class TimetableClazzes(private val shortName: String, private val fullName: String) {
    /**
     * Writes one-letter keys: n holds shortName, l holds fullName.
     */
    fun jsonify()= "{\"n\":\"$shortName\",\"l\":\"$fullName\"}"
}
