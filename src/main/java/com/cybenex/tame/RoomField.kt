/*
 * A Searchable of type Room that carries the given name and id.
 */
package com.cybenex.tame

class RoomField(override val name: String, override val id: Int): Searchable(SearchableEnum.Room, name, id)
