/*
 * A generic response outcome: an error code and an optional message.
 */
package com.evvavio.diancan.data.model

data class Result(val err: Int, val message: String?)
