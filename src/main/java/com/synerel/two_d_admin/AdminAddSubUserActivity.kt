/*
 * Lets the admin create a sub-user under a parent user, or edit one when the launching intent
 * carries an "id". onCreate reads the intent extras into the mode fields and pre-fills the form.
 * saveSubUser checks the name and commission on the main thread. It then posts a form to one of
 * two endpoints from a one-off background executor, and a main-looper Handler brings the reply
 * back to the main thread. Success closes the screen; every other outcome shows a toast and keeps
 * the typed values.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

class AdminAddSubUserActivity : AppCompatActivity() {

    private lateinit var etName: TextInputEditText
    private lateinit var etCommission: TextInputEditText

    /**
     * Set once in onCreate: true picks update_sub_user.php and sends editId, false picks
     * add_sub_user.php and sends parentUserId.
     */
    private var isEditMode = false
    private var editId: Int = -1
    private var parentUserId: Int = 0

    private val BASE_URL = "https://admin-api.example/backend/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_add_sub_user)

        etName = findViewById(R.id.etName)
        etCommission = findViewById(R.id.etCommission)

        // Defaults to 0 when the extra is missing; it is sent only in add mode.
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        val parentUserName = intent.getStringExtra("parent_user_name") ?: ""
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "$parentUserName - ထိုးသားအသစ်"

        // The Edit menu passes the sub-user's "id"; the add button does not.
        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)
            tvTitle.text = "$parentUserName - ID NO: ${intent.getIntExtra("display_id", 0)}"
            etName.setText(intent.getStringExtra("username"))
            etCommission.setText(intent.getIntExtra("commission_rate", 0).toString())
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveSubUser() }
    }

    private fun saveSubUser() {
        val name = etName.text.toString().trim()
        // toIntOrNull turns empty or non-numeric text into null, so "abc" and "" fail the check
        // below, as does "150"; "0" and "100" pass.
        val commission = etCommission.text.toString().trim().toIntOrNull()

        if (name.isEmpty()) {
            Toast.makeText(this, "Name is required", Toast.LENGTH_SHORT).show()
            return
        }
        if (commission == null || commission !in 0..100) {
            Toast.makeText(this, "Commission must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(BASE_URL + if (isEditMode) "update_sub_user.php" else "add_sub_user.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Example: edit mode with editId 7, name "Ko Ko" and commission 10 gives
                // "id=7&username=Ko+Ko&commission_rate=10"; only the name needs encoding, since
                // the two numbers are plain digits.
                val postData = (if (isEditMode) "id=$editId" else "parent_user_id=$parentUserId") +
                        "&username=${URLEncoder.encode(name, "UTF-8")}&commission_rate=$commission"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // For an HTTP error status, reading inputStream throws, so such replies end in the
                // outer catch as a network error.
                val response = conn.inputStream.bufferedReader().use { it.readText() }

                // Toasts and finish must run on the main thread, so the reply is handled in a
                // posted block; a body that is not JSON, or has no "status", lands in the inner
                // catch.
                handler.post {
                    try {
                        val json = JSONObject(response)
                        if (json.getString("status") == "success") {
                            Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        // shutdown lets the one queued task finish and then ends the executor's thread.
        executor.shutdown()
    }
}
