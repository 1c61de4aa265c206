/*
 * A desk entry with a numeric id and a display name.
 */
package com.evvavio.diancan.data.model

data class Desk(val id: Int, val name: String)
