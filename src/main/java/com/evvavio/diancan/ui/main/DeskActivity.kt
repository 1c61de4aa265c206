/*
 * Loads the current shop's desks from the server, lists their names, and binds the tapped desk to
 * the logged-in user. onCreate sets up an empty adapter and click listener, then queues a GET with
 * the repository token; its success handler fills deskList and the adapter in the same order.
 * bindDesk posts the token and desk id and, when err is 0, returns the desk id as the activity
 * result. A non-zero err or a network error on either request goes to failed(), which closes the
 * screen.
 */
package com.evvavio.diancan.ui.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.evvavio.diancan.JsonRequest
import com.evvavio.diancan.R
import com.evvavio.diancan.data.LoginDataSource
import com.evvavio.diancan.data.LoginRepository
import com.evvavio.diancan.data.model.Desk
import org.json.JSONObject

class DeskActivity : AppCompatActivity() {
    /**
     * Set only by the list response; rows exist only after that, so clicks never read it early.
     */
    private lateinit var deskList: List<Desk>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_desk)

        // 展示桌台列表
        val listView = findViewById<ListView>(R.id.desk_list)
        val adapter = ArrayAdapter<String>(
                this,
                android.R.layout.simple_expandable_list_item_1,
        )
        listView.adapter = adapter

        //绑定click事件
        val loginRepository = LoginRepository(LoginDataSource())
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Row positions match deskList indexes because names were added in deskList order
                // to an empty adapter, e.g. tapping the third row binds deskList[2].
                val desk = deskList[position]
                // 绑定桌台
                bindDesk(loginRepository.token!!, desk)
            }
        }

        //获取桌台信息
        val shop = loginRepository.shop
        val url = "${getString(R.string.base_url)}/api/shop/${shop?.id}/desk/list"
        val jsonObjectRequest = JsonRequest(loginRepository.token, Request.Method.GET, url, null, Response.Listener {
            if (it.getInt("err") == 0) {
                val gson = Gson()
                val json = it.getJSONArray("data")
                // Re-parses the org.json array with Gson's parser so each element maps to a Desk.
                deskList = JsonParser.parseString(json.toString()).asJsonArray.map { jsonItem ->
                    gson.fromJson(jsonItem, Desk::class.java)
                }
                val nameList = deskList.map { desk ->
                    return@map desk.name
                }
                adapter.addAll(nameList)
                Log.d("DeskActivity", deskList.toString())
            } else failed()
        },  {
            failed()
            Log.d("Error", it.toString())
        }, )
        LoginDataSource.queue.add(jsonObjectRequest)
    }

    private fun bindDesk(token: String, desk: Desk) {
        val url = "${getString(R.string.base_url)}/api/auth/bind/desk"
        // Unlike the list request, the token travels only in the JSON body here.
        val params = mapOf(
                "token" to token,
                "deskId" to desk.id.toLong(),
        )
        val jsonObjectRequest = JsonObjectRequest(
                Request.Method.POST,
                url,
                JSONObject(params),
                Response.Listener {
                    if (it.getInt("err") == 0) {
                        val intent = Intent()
                        intent.putExtra("deskId", desk.id)
                        // The caller reads the bound desk from the "deskId" extra.
                        setResult(RESULT_OK, intent)
                        finish()
                        Log.d("DeskActivity", "BIND OK")
                    } else failed()
                },
                {
                    failed()
                    Log.d("Error", it.toString())
                },
        )
        LoginDataSource.queue.add(jsonObjectRequest)
    }

    /**
     * Used for bind failures as well; finishing without setResult leaves the caller with
     * RESULT_CANCELED.
     */
    private fun failed() {
        Toast.makeText(this, "获取桌台信息失败", Toast.LENGTH_SHORT).show()
        finish()
    }
}
