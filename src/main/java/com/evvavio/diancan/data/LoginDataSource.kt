/*
 * Sends the login, logout and token-check calls to the server as Volley requests on one shared
 * queue. login and checkTokenType become suspend calls: their listeners complete a
 * CompletableDeferred, which the method then awaits, while logout only logs its outcome. Every URL
 * starts with the base_url resource read through LoginActivity.context, so that context must be
 * set before the first call.
 */
package com.evvavio.diancan.data

import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.evvavio.diancan.JsonRequest
import com.evvavio.diancan.R
import com.evvavio.diancan.data.model.AuthResult
import com.evvavio.diancan.data.model.Result
import com.evvavio.diancan.ui.login.LoginActivity
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
class LoginDataSource {
    companion object {
        // One request queue for the whole app, built on first use from the application context.
        val queue: RequestQueue by lazy { Volley.newRequestQueue(LoginActivity.context) }
    }

    /**
     * Server and network failures come back as an AuthResult, not an exception: err 0 yields the
     * parsed data, a nonzero err keeps the server's err and message, and a Volley error gives err
     * -1 with the error message.
     */
    suspend fun login(shopId: String?, username: String?, password: String?): AuthResult {
        val continuation = CompletableDeferred<AuthResult>()
        try {
            // Besides the credentials, the body always asks for role Cashier and for shop and user
            // details.
            val jsonBody = mapOf(
                    "bindShopId" to shopId,
                    "name" to username,
                    "password" to password,
                    "role" to "Cashier",
                    "withShop" to true,
                    "withUser" to true
            )
            val jsonRequest = JsonObjectRequest(
                    Request.Method.POST, LoginActivity.context.getString(R.string.base_url) + "/api/auth/login",
                    JSONObject(jsonBody),
                    { response ->
                        if (response.getInt("err") == 0)
                        {
                            val result = Gson().fromJson(
                                    response.getJSONObject("data").toString(),
                                    AuthResult::class.java)
                            continuation.complete(result)
                            Log.d("Login", "Login succeeded")
                        }
                        else
                        {
                            // On a nonzero err the whole response is read as Result just to carry
                            // its err and message.
                            val result = Gson().fromJson(
                                    response.toString(), Result::class.java)
                            continuation.complete(AuthResult(result.err, null, null, result.message))
                        }
                    },
                    { error ->
                        continuation.complete(AuthResult(-1, null, null, error.message))
                        Log.d("Error", error.toString())
                    })
            queue.add(jsonRequest)
        }
        catch (throwable: Throwable) {
            // Only failures while building or queueing the request land here, and the await below
            // then rethrows them to the caller.
            continuation.completeExceptionally(throwable)
        }
        return continuation.await()
    }

    /**
     * The token goes in the JSON body rather than a header, and nothing is returned or awaited.
     */
    fun logout(token: String) {
        val jsonRequest = JsonObjectRequest(
                Request.Method.POST, LoginActivity.context.getString(R.string.base_url) + "/api/auth/logout",
                JSONObject(mapOf("token" to token)),
                { response -> Log.d("Logout", response.toString()) },
                { error -> Log.d("Error", error.toString()) })
        queue.add(jsonRequest)
    }

    /**
     * Sends the token as the Authorization header through JsonRequest; the answer is true only for
     * err 0, and any Volley error counts as false.
     */
    suspend fun checkTokenType(token: String): Boolean {
        val continuation = CompletableDeferred<Boolean>()
        val jsonRequest = JsonRequest(
                token,
                Request.Method.GET, LoginActivity.context.getString(R.string.base_url) + "/api/auth/tokenType",
                null,
                { response ->
                    continuation.complete(response.getInt("err") == 0)
                },
                { error ->
                    continuation.complete(false)
                    Log.d("Error", error.toString())
                })
        queue.add(jsonRequest)
        return continuation.await()
    }
}
