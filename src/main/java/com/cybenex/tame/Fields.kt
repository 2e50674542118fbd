/*
 * Field categories, each paired with its name string; Clazz maps to "class".
 */
package com.cybenex.tame

enum class Fields(val fetchName: String) {
  Teacher("teacher"),
  Student("student"),
  Clazz("class"),
  Room("room"),
  Timegrid("timegrid")
}
