/*
 * Handles a failed free-room request: it closes the overlay, empties the room list and shows a
 * "Keine Verbindung" toast.
 */
package com.cybenex.tame

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class SearchOverlayRoomsFailed(private val freeRooms: SnapshotStateList<RoomField>, private val api: API, private val isOpened: MutableState<Boolean>) : (Exception?) -> Unit { override fun invoke(e: Exception?) { isOpened.value = false; freeRooms.clear(); api.toastFromAsync("Keine Verbindung") } }
