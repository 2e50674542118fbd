package com.cybenex.tame

import org.junit.Assert.assertEquals
import org.junit.Test

class SearchByTest {
    private val all = listOf(
        RoomField("R101", 1), ClazzField("10c", 3), StudentField("Noah Berger", 3), StudentField("Zoë Kaiser", 12),
        TeacherField("Clara Weinberg", "WEI", 3), TeacherField("Anna Berg", "BER", 1), TeacherField("Jonas Bergmann", "BMN", 2), TeacherField("René Richter", "RIC", 12),
    )

    private fun names(query: String, limit: Int = 10) = searchBy(all, query, limit).map { it.name }

    @Test
    fun matchesRanksAndLimits() {
        // Prefix first, then a whole word, then the exact case, then the rest in input order
        assertEquals(listOf("René Richter", "R101", "Noah Berger", "Zoë Kaiser", "Clara Weinberg", "Anna Berg", "Jonas Bergmann"), names("r"))
        assertEquals(listOf("Anna Berg", "Noah Berger", "Jonas Bergmann", "Clara Weinberg"), names("Berg"))
        assertEquals(listOf("Anna Berg", "Clara Weinberg", "Noah Berger", "Jonas Bergmann"), names("berg"))
        // The query is trimmed, but the exact-case rule takes it as typed
        assertEquals(listOf("Anna Berg", "Noah Berger", "Clara Weinberg", "Jonas Bergmann"), names(" berg "))
        // Accents are ignored in names; teachers are found by kz too
        assertEquals(listOf("Zoë Kaiser"), names("zoe"))
        assertEquals(listOf("René Richter"), names("Rene"))
        assertEquals(listOf("Jonas Bergmann"), names("BMN"))
        assertEquals(listOf("10c", "R101"), names("1"))
        assertEquals(listOf("René Richter", "R101"), names("r", 2))
        assertEquals(listOf<String>(), names("xyz"))
    }
}
