package com.cybenex.tame

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Days in this list replace same-dated days of secondaryList; surviving secondary days come first.
 * E.g. this=[Mon], secondary=[Mon', Tue] gives [Tue, Mon].
 */
fun List<Day>.merge(secondaryList: List<Day>?): List<Day> {
  if(secondaryList==null)return this
  val list = secondaryList.toMutableList()
  forEach { day->
    list.removeIf {
      it.date == day.date
    }
  }
  list.addAll(this)
  return list.toList()
}
/**
 * Fire-and-forget: every call gets its own scope, so nothing can cancel or await it.
 */
fun async(func: suspend ()->Unit){
  CoroutineScope(Dispatchers.Default).launch {
    func()
  }
}
fun Boolean.If(func: ()->Unit){
  if(this) func()
}
fun <T> Boolean.If(s: T, s1: T): T{
  return if(this) s else s1
}
fun Int.plus(b:Boolean) = this+if(b) 1 else 0
/**
 * Counts true values, giving 0, 1 or 2.
 */
fun Boolean.plus(b:Boolean) = (if(this) 1 else 0)+if(b) 1 else 0
