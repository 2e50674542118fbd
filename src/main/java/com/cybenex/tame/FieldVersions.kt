/*
 * Holds one integer version number per field category, timegrid included.
 */
package com.cybenex.tame

class FieldVersions(
  val teachers: Int,
  val students: Int,
  val rooms: Int,
  val clazzes: Int,
  val timegrid: Int
)
