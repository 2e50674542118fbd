/*
 * Enumerates two connection states, Online and Offline.
 */
package com.cybenex.tame

enum class Connection{
  Online,
  Offline,
}
