/*
 * Checks the three password fields on the main thread, then posts the username from AdminPrefs
 * with the old and new passwords from a one-off background executor. A main-looper Handler brings
 * the reply back to the main thread. Only a "success" status writes the new password to AdminPrefs
 * and closes the screen. Every other outcome leaves the fields as typed and shows a toast naming
 * the server code, the server's message, a bad reply or a network error.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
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
 * Changes the logged-in admin's password (name from AdminPrefs) and stores the new one there.
 */
class ChangePasswordActivity : AppCompatActivity() {

    private lateinit var etOldPassword: TextInputEditText
    private lateinit var etNewPassword: TextInputEditText
    private lateinit var etConfirmPassword: TextInputEditText
    private lateinit var btnSave: Button
    private lateinit var btnBack: ImageView

    private val CHANGE_PASSWORD_URL = "https://admin-panel.example/backend/change_admin_password.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        etOldPassword = findViewById(R.id.etOldPassword)
        etNewPassword = findViewById(R.id.etNewPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)

        btnBack.setOnClickListener { finish() }
        btnSave.setOnClickListener { changePassword() }
    }

    private fun changePassword() {
        // All three values are trimmed, so leading or trailing spaces never reach the server or
        // the length check.
        val oldPassword = etOldPassword.text.toString().trim()
        val newPassword = etNewPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()

        // The checks run in order (empty fields, mismatch, then length), so only the first failing
        // rule is reported.
        if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
            return
        }

        if (newPassword != confirmPassword) {
            Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show()
            return
        }

        // Counts characters after trimming: "abc" is rejected and "abcd" is accepted.
        if (newPassword.length < 4) {
            Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT).show()
            return
        }

        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        // LoginActivity writes this key after a good login; without it the name sent is empty.
        val username = prefs.getString("username", "") ?: ""

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val conn = URL(CHANGE_PASSWORD_URL).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Each value is URL-encoded, so characters such as & or = in a password cannot
                // split the form fields.
                val postData = "username=${URLEncoder.encode(username, "UTF-8")}" +
                        "&old_password=${URLEncoder.encode(oldPassword, "UTF-8")}" +
                        "&new_password=${URLEncoder.encode(newPassword, "UTF-8")}"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Reading responseCode before inputStream turns a non-200 reply into a "Server
                // Error: <code>" toast; reading the body first would throw and show a network
                // error instead.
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
                        // instead of the catch.
                        if (json.has("status") && json.getString("status") == "success") {
                            // Keeps the stored password equal to the one just accepted by the
                            // server; apply writes it asynchronously.
                            prefs.edit().putString("password", newPassword).apply()
                            Toast.makeText(this, "Password changed successfully", Toast.LENGTH_SHORT).show()
                            finish()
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
