/*
 * A shop identified only by its string id, as listed in shopList.
 */
package com.evvavio.diancan.data.model

data class Shop(val id: String)
