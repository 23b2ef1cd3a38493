// Stand-in for the host editor's user data: keys, and a holder whose values are replaced atomically.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T>(private val name: String) {
  override fun toString() = name
}

open class UserDataHolderBase {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getUserData(key: Key<T>): T? = data[key] as T?

  fun <T : Any> putUserData(key: Key<T>, value: T) {
    data[key] = value
  }

  /** Sets [newValue] (null: removes) only while [oldValue] (null: none) is there. */
  fun <T : Any> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = when {
    newValue == null -> oldValue != null && data.remove(key, oldValue)
    oldValue == null -> data.putIfAbsent(key, newValue) == null
    else -> data.replace(key, oldValue, newValue)
  }
}
