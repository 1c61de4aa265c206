package com.evvavio.diancan.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.evvavio.diancan.data.model.AuthResult
import com.evvavio.diancan.data.model.Shop
import com.evvavio.diancan.data.model.User
import com.evvavio.diancan.ui.login.LoginActivity

/**
 * Class that requests authentication and user information from the remote data source and
 * maintains an in-memory cache of login status and user credentials information.
 */

class LoginRepository(val dataSource: LoginDataSource) {

    // in-memory cache of the logged-in user
    var user: User? = null
        private set
    var shop: Shop? = null
        private set
    var token: String? = null
        private set

    /**
     * Logged-in state depends on user alone, so it stays true after logout clears only the token.
     */
    val isLoggedIn: Boolean
        get() = user != null

    init {
        // If user credentials will be cached in local storage, it is recommended it be encrypted
        val prefs = LoginActivity.context.getSharedPreferences("main", Context.MODE_PRIVATE)
        // Restores the last saved session; after logout this holds user and shop but no token.
        val loggedInfo = prefs.getString("loggedInfo", null)
        if (loggedInfo != null) {
            val gson = Gson()
            val jsonObject = JsonParser.parseString(loggedInfo).asJsonObject
            // A missing "token" key leaves token null, so checkTokenType returns false.
            token = jsonObject.get("token")?.asString
            user = gson.fromJson(jsonObject.get("user"), User::class.java)
            shop = gson.fromJson(jsonObject.get("shop"), Shop::class.java)
        }
    }

    fun logout() {
        if (token != null) {
            dataSource.logout(token!!)
        }
        token = null

        // user and shop stay cached after logout
        val preferences = LoginActivity.context.getSharedPreferences("main", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        // The token is left out, so a restart restores user and shop but stays unauthenticated.
        editor.putString("loggedInfo", Gson().toJson(mapOf("user" to user, "shop" to shop)))
        editor.commit()
    }

    suspend fun login(shopId: String?, username: String?, password: String?): AuthResult {
        // handle login
        val result = dataSource.login(shopId, username, password)
        // Runs on failed logins too, clearing user, shop and token because the result carries
        // nulls.
        setLoggedInUser(shopId, result)
        return result
    }

    private fun setLoggedInUser(shopId: String?, result: AuthResult) {
        this.user = result.user
        // Shop is null when the user's shop list has no entry matching the requested shopId.
        this.shop = result.user?.shopList?.find { e -> e.id == shopId }
        this.token = result.token

        // If user credentials will be cached in local storage, it is recommended it be encrypted
        val preferences = LoginActivity.context.getSharedPreferences("main", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString("loggedInfo",
                Gson().toJson(mapOf("token" to token, "user" to user, "shop" to shop)))
        editor.commit()
    }

    suspend fun checkTokenType(): Boolean {
        // Skips the network call when no token is held, which includes after logout.
        if (token.isNullOrEmpty()) return false
        return dataSource.checkTokenType(token!!)
    }
}
