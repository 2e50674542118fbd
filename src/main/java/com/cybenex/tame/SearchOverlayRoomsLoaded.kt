package com.cybenex.tame

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A null result, or one that arrives after the panel was closed, keeps the previous rooms;
 * otherwise the list is fully replaced.
 */
class SearchOverlayRoomsLoaded(private val freeRooms: SnapshotStateList<RoomField>, private val isOpened: MutableState<Boolean>) : (List<RoomField>?) -> Unit { override fun invoke(it: List<RoomField>?) { if(it==null || !isOpened.value) return; freeRooms.clear(); freeRooms.addAll(it); } }
