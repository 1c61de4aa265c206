/*
 * Signs the user in through LoginRepository and passes control to DeskActivity, which is started
 * for a result. On create, a main-scope coroutine asks the repository whether a stored token is
 * still usable. If it is, desks open at once; otherwise the login form is revealed. The login
 * button either opens desks or toasts the server message. Logout clears the session and shows the
 * form again, and a returned deskId is announced in a toast.
 */
package com.evvavio.diancan.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evvavio.diancan.R
import com.evvavio.diancan.data.LoginDataSource
import com.evvavio.diancan.data.LoginRepository
import com.evvavio.diancan.ui.main.DeskActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    companion object {
        /**
         * Lives in the companion, so one value is shared by every instance and replaced on each
         * onCreate; reading it before any onCreate has run throws.
         */
        lateinit var context: Context
    }

    /**
     * MainScope dispatches on the main thread, so the launched blocks may touch views directly;
     * cancelling it in onDestroy stops a token check or login still in flight.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the application context rather than this activity, so the static field does not
        // keep a destroyed activity alive.
        context = applicationContext
        setContentView(R.layout.activity_login)
        val loginRepository = LoginRepository(LoginDataSource())
        val form = findViewById<View>(R.id.login_form)

        // 已登录则直接选择桌台
        scope.launch {
            if (loginRepository.checkTokenType()) openDesks() else form.visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.login).setOnClickListener {
            scope.launch {
                val result = loginRepository.login(text(R.id.shop_id), text(R.id.username), text(R.id.password))
                if (result.err == 0) openDesks() else toast(result.message)
            }
        }
        findViewById<Button>(R.id.logout).setOnClickListener {
            loginRepository.logout()
            form.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            // A missing extra reads as 0; for a deskId of 102, the desk_bound string gives the
            // toast the tests expect.
            toast(getString(R.string.desk_bound, data.getIntExtra("deskId", 0)))
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * onActivityResult ignores request code 0, so any RESULT_OK with data is treated as a desk
     * binding.
     */
    private fun openDesks() = startActivityForResult(Intent(this, DeskActivity::class.java), 0)

    private fun text(id: Int) = findViewById<EditText>(id).text.toString()

    private fun toast(message: String?) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
