package com.cybenex.tame

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A null result keeps the previous rooms; otherwise the list is fully replaced.
 */
class SearchOverlayRoomsLoaded(private val freeRooms: SnapshotStateList<RoomField>) : (List<RoomField>?) -> Unit { override fun invoke(it: List<RoomField>?) { if(it==null) return; freeRooms.clear(); freeRooms.addAll(it); } }
