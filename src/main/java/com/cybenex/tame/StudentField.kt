/*
 * Wraps a student's name and id as a Searchable of kind SearchableEnum.Student.
 */
package com.cybenex.tame

class StudentField(override val name: String, override val id: Int): Searchable(SearchableEnum.Student, name, id)
