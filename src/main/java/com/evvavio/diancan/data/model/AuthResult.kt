/*
 * Login outcome: err 0 means success; otherwise message holds the failure text.
 */
package com.evvavio.diancan.data.model

data class AuthResult(val err: Int, val user: User?, val token: String?, val message: String?)
