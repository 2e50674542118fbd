/*
 * Teacher entry pairing a full name with its short code kz, which formatTeacher matches.
 */
package com.cybenex.tame

class TeacherField(override val name: String, val kz: String, override val id: Int): Searchable(SearchableEnum.Teacher, name, id)
