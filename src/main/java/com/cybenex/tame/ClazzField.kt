/*
 * A Searchable of type Clazz that carries the given name and id.
 */
package com.cybenex.tame

class ClazzField(override val name: String, override val id: Int): Searchable(SearchableEnum.Clazz, name, id)
