/*
 * Holds two constant keys in a companion object, readable without an instance.
 */
package com.cybenex.tame

class ENV {
  companion object {
    const val API_KEY = "YOUR_API_KEY"
    const val UNTIS_KEY = "V-Plan"
  }
}
