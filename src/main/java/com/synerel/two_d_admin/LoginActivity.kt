/*
 * Checks the typed credentials against the login endpoint and, on success, records them and moves
 * on. login trims both fields and requires them on the main thread, then posts them from a one-off
 * background executor. A main-looper Handler brings each outcome back to the main thread. There, a
 * non-200 code, an error status, an unparseable body and a network failure each get their own
 * toast.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The launcher. A good login stores the account in AdminPrefs and opens AdminActivity on top of
 * this screen, so the drawer's logout (AdminActivity.finish) lands back here.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var btnLogin: Button

    private val LOGIN_URL = "https://admin-panel.example/backend/admin_login.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)

        btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        val username = etUsername.text.toString().trim()
        // Trimmed, so neither the sent nor the stored password carries outer spaces.
        val password = etPassword.text.toString().trim()

        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Username and Password are required", Toast.LENGTH_SHORT).show()
            return
        }

        // A new executor is made on each tap; shutdown below lets its single task finish and then
        // frees the thread.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val conn = URL(LOGIN_URL).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Example: user "admin" with password "a&b" is sent as
                // username=admin&password=a%26b.
                val postData = "username=${URLEncoder.encode(username, "UTF-8")}" +
                        "&password=${URLEncoder.encode(password, "UTF-8")}"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Checked before inputStream is read, because for an error status that read would
                // throw and show a network error instead of the code.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    handler.post {
                        Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                    return@execute
                }

                val response = conn.inputStream.bufferedReader().use { it.readText() }

                handler.post {
                    try {
                        val json = JSONObject(response)
                        // Checking has first sends a reply without "status" to the error branch
                        // rather than the catch.
                        if (json.has("status") && json.getString("status") == "success") {
                            // ProfileActivity shows these, ChangePasswordActivity sends the name.
                            getSharedPreferences("AdminPrefs", MODE_PRIVATE).edit()
                                .putString("username", username)
                                .putString("password", password)
                                .apply()
                            startActivity(Intent(this, AdminActivity::class.java))
                        } else {
                            val error = if (json.has("message")) json.getString("message") else "Unknown Error"
                            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }
}
