/*
 * Creates or edits a user record on a remote admin backend. onCreate binds the views and chooses a
 * mode: an "id" extra in the intent fills the form from the extras for editing, and otherwise
 * fetchNextId asks the server for the id to show. saveUser checks the form, then posts
 * form-encoded fields to the add or update URL on a background single-thread executor. A
 * main-thread Handler carries each result back to show toasts or close the screen. isEditMode and
 * editId, set once in onCreate, decide which checks apply, which URL is used and whether an id is
 * sent.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

class AddUserActivity : AppCompatActivity() {

    private lateinit var etId: TextInputEditText
    private lateinit var etName: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var switchStatus: Switch
    private lateinit var btnSave: Button
    private lateinit var btnBack: ImageView
    private lateinit var btnTogglePassword: ImageView

    /**
     * True only when the launching intent has an "id" extra. It skips the password checks in
     * saveUser and sends the form to UPDATE_USER_URL.
     */
    private var isEditMode = false
    /**
     * Stays -1 when adding. In edit mode it is sent as the id field of the update request.
     */
    private var editId: Int = -1
    private var isPasswordVisible = false

    private val ADD_USER_URL = "https://admin-api.example/backend/add_user.php"
    private val UPDATE_USER_URL = "https://admin-api.example/backend/update_user.php"
    private val GET_NEXT_ID_URL = "https://admin-api.example/backend/get_next_user_id.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)

        etId = findViewById(R.id.etId)
        etName = findViewById(R.id.etName)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        etPassword = findViewById(R.id.etPassword)
        switchStatus = findViewById(R.id.switchStatus)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        btnTogglePassword = findViewById(R.id.btnTogglePassword)

        // Each tap flips isPasswordVisible, swaps etPassword between the visible and masked
        // password input types, and tints the icon blue when visible or grey when masked.
        btnTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                btnTogglePassword.setColorFilter(resources.getColor(R.color.blue_primary, theme))
            } else {
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                btnTogglePassword.setColorFilter(resources.getColor(R.color.text_grey, theme))
            }
            // Setting the input type can move the cursor, so it is put back at the end of the
            // text. Null text gives position 0.
            etPassword.setSelection(etPassword.text?.length ?: 0)
        }

        // Missing extras fall back to defaults: commission 0, compensation 85, an empty password
        // and an active status.
        if (intent.hasExtra("id")) {
            isEditMode = true
            editId = intent.getIntExtra("id", -1)

            etId.setText(editId.toString())
            etName.setText(intent.getStringExtra("username"))
            etCommission.setText(intent.getIntExtra("commission", 0).toString())
            etCompensation.setText(intent.getIntExtra("compensation", 85).toString())
            etPassword.setText(intent.getStringExtra("password") ?: "")
            switchStatus.isChecked = intent.getBooleanExtra("is_active", true)

        } else {
            // Fetch next ID for new user
            fetchNextId()
        }

        btnBack.setOnClickListener { finish() }
        btnSave.setOnClickListener { saveUser() }
    }

    /**
     * Sends a GET with a 5 second connect timeout and reads the body only on HTTP 200. etId is set
     * only when the JSON status is "success". A failed connection, another status code or bad JSON
     * leaves the field as it was and only prints a stack trace.
     */
    private fun fetchNextId() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                val url = URL(GET_NEXT_ID_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                val nextId = json.getInt("next_id")
                                etId.setText(nextId.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The executor finishes the task already submitted, takes no new ones, and lets its thread
        // end. Each call makes a new executor.
        executor.shutdown()
    }

    /**
     * The checks run in order: the three required fields, a password when adding, commission,
     * compensation, then password length when adding. The first failure shows one toast and
     * returns. In edit mode an empty password passes and is sent as an empty string.
     */
    private fun saveUser() {
        val name = etName.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val compensationStr = etCompensation.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val isActive = switchStatus.isChecked

        if (name.isEmpty() || commissionStr.isEmpty() || compensationStr.isEmpty()) {
            Toast.makeText(this, "Name, Commission and Compensation are required", Toast.LENGTH_SHORT).show()
            return
        }

        if (!isEditMode && password.isEmpty()) {
            Toast.makeText(this, "Password is required", Toast.LENGTH_SHORT).show()
            return
        }

        // toIntOrNull turns both "abc" and "150" into a failure here. "abc" gives null, and 150
        // falls outside 0..100.
        val commission = commissionStr.toIntOrNull()
        if (commission == null || commission !in 0..100) {
            Toast.makeText(this, "Commission must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }

        val compensation = compensationStr.toIntOrNull()
        if (compensation == null || compensation !in 0..100) {
            Toast.makeText(this, "Compensation must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }

        // Applies only when adding. For example, "abc" has length 3 and is rejected, while "abcd"
        // passes.
        if (password.length < 4 && !isEditMode) {
            Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlStr = if (isEditMode) UPDATE_USER_URL else ADD_USER_URL
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Each text value is URL-encoded as UTF-8, so a name such as "Ann Lee" is sent as
                // "Ann+Lee". Commission and compensation are sent as the trimmed strings that
                // passed the checks. The switch is sent as 1 or 0.
                var postData = "username=${URLEncoder.encode(name, "UTF-8")}" +
                        "&password=${URLEncoder.encode(password, "UTF-8")}" +
                        "&commission=${URLEncoder.encode(commissionStr, "UTF-8")}" +
                        "&compensation=${URLEncoder.encode(compensationStr, "UTF-8")}" +
                        "&is_active=${if (isActive) 1 else 0}"

                if (isEditMode) {
                    postData += "&id=$editId"
                }
                
                // The whole body is written and the stream closed before the response code is
                // read.
                val writer = java.io.OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Any status other than 200 shows the code in a toast and ends the task without
                // reading the body.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    handler.post {
                        Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                    return@execute
                }

                val response = conn.inputStream.bufferedReader().use { it.readText() }

                // On "success" the activity shows a toast and finishes. Otherwise it shows the
                // server's "message" or "Unknown Error". A body that is not valid JSON gives
                // "Invalid Response".
                handler.post {
                    try {
                        val json = JSONObject(response)
                        if (json.has("status") && json.getString("status") == "success") {
                            val msg = if (isEditMode) "User updated successfully" else "User added successfully"
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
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
        // As in fetchNextId, the submitted task still runs, and this executor then ends.
        executor.shutdown()
    }
}
