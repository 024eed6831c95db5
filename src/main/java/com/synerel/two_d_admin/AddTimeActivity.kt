/*
 * Shows a form for a time entry with a commission and a ratio, and sends it to a backend to add a
 * new entry or to update an existing one. An "id" extra in the launching intent switches on edit
 * mode and fills the form from the intent extras. On save the input is checked, then posted as
 * form fields on a one-off background thread. The JSON reply is handled back on the main thread,
 * and the screen closes only when the reply reports success.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class AddTimeActivity : AppCompatActivity() {

    private lateinit var etTime: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etRatio: TextInputEditText
    private lateinit var btnSave: com.google.android.material.floatingactionbutton.FloatingActionButton
    private lateinit var btnBack: ImageView
    
    private var isEditMode = false
    /**
     * Stays -1 unless edit mode is on, and it is only sent in edit mode.
     */
    private var editId = -1
    private val API_URL = "https://backend.example/backend/add_time.php"
    private val UPDATE_URL = "https://backend.example/backend/update_time.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If inflating or binding any of these views throws, the screen shows the error and closes
        // instead of crashing.
        try {
            android.util.Log.d("AddTimeActivity", "onCreate started")
            setContentView(R.layout.activity_add_time)

            // Initialize Views
            etTime = findViewById(R.id.etTime)
            etCommission = findViewById(R.id.etCommission)
            etRatio = findViewById(R.id.etRatio)
            btnSave = findViewById(R.id.btnSave)
            btnBack = findViewById(R.id.btnBack)

            // Check Edit Mode
            if (intent.hasExtra("id")) {
                isEditMode = true
                editId = intent.getIntExtra("id", -1)
                etTime.setText(intent.getStringExtra("time"))
                etCommission.setText(intent.getIntExtra("commission", 0).toString())
                etRatio.setText(intent.getIntExtra("ratio", 0).toString())
            }

            btnBack.setOnClickListener {
                finish()
            }

            btnSave.setOnClickListener {
                saveTimeSetting()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            android.util.Log.e("AddTimeActivity", "Error in onCreate: ${e.message}")
            android.widget.Toast.makeText(this, "Error initializing page: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun saveTimeSetting() {
        val time = etTime.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val ratioStr = etRatio.text.toString().trim()

        // The check runs after trimming, so a field holding only spaces counts as empty.
        if (time.isEmpty() || commissionStr.isEmpty() || ratioStr.isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
            return
        }

        // Numeric Validations
        // Text that is not a whole number, such as "12.5", counts as -1 and is rejected below.
        val commission = commissionStr.toIntOrNull() ?: -1
        val ratio = ratioStr.toIntOrNull() ?: -1

        // Both bounds are inclusive: "0" and "100" pass, while "101", "-5" and "12.5" (which
        // becomes -1) are rejected.
        if (commission < 0 || commission > 100) {
            Toast.makeText(this, "Commission must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }

        if (ratio < 0 || ratio > 100) {
            Toast.makeText(this, "Ratio must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }

        // Each save makes its own executor, so two taps start two separate requests; the shutdown
        // below lets the queued task finish and then frees the thread.
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        // Toasts and finish() must run on the UI thread, so the worker posts them through this
        // main-looper handler.
        val handler = android.os.Handler(android.os.Looper.getMainLooper())

        executor.execute {
            try {
                val targetUrl = if (isEditMode) UPDATE_URL else API_URL
                val url = java.net.URL(targetUrl)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000

                // Safe Data Construction (URL Encoding)
                val data = "time=${java.net.URLEncoder.encode(time, "UTF-8")}&" +
                           "commission=${java.net.URLEncoder.encode(commissionStr, "UTF-8")}&" +
                           "ratio=${java.net.URLEncoder.encode(ratioStr, "UTF-8")}" +
                           if (isEditMode) "&id=$editId" else ""

                // The body declared here carries the trimmed text as typed, so "007" is sent as
                // "007" and not as the parsed 7.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val writer = java.io.OutputStreamWriter(conn.outputStream)
                writer.write(data)
                writer.flush()
                writer.close()

                // Reading the code sends the request and blocks this worker thread until the
                // server answers.
                val responseCode = conn.responseCode
                if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    // The whole body is read as text here, and parsing is left to handleResponse
                    // on the main thread.
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleResponse(response) }
                } else {
                    handler.post {
                        Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Connection, timeout and I/O failures all end up here and are shown as a short
                // toast.
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Only a "status" of exactly "success" closes the screen; any other reply keeps the
            // form open for another try.
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "Saved Successfully", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                val message = if (json.has("message")) json.getString("message") else "Unknown Error"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // A reply that is not a JSON object, such as an HTML error page, lands here.
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }
}
