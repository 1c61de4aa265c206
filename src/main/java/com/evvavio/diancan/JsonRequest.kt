/*
 * Volley JSON-object request that sends an optional map as its JSON body and, when a token is
 * given, replaces the inherited headers with an Authorization header.
 */
package com.evvavio.diancan

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class JsonRequest(val token: String?, method: Int, url: String,
                  data: Map<String, Any?>?, listener: Response.Listener<JSONObject>,
                  errorListener: Response.ErrorListener) : JsonObjectRequest(method, url,
        if (data == null) null else JSONObject(data), listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        if (token.isNullOrEmpty()) {
            return super.getHeaders()
        }
        // The token is sent as is, with no scheme prefix.
        return mutableMapOf("Authorization" to token)
    }
}
