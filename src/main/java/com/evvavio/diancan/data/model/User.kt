/*
 * A user carrying an optional list of shops, which may be null.
 */
package com.evvavio.diancan.data.model

data class User(val shopList: List<Shop>?)
