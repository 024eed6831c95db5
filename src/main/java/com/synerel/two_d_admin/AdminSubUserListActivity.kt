/*
 * Shows the sub-users under one parent user, fetched from a PHP backend for the session and date
 * saved in AdminPrefs, and starts per-row screens for editing, deleting, keypad entry, clipboard
 * import, numbers and vouchers. onCreate reads the parent from the intent and the session and date
 * from shared preferences. fetchSubUsers then runs a GET on a background executor and posts the
 * body to the main thread. There parseSubUsers builds AdminSubUser rows, passes them to
 * CommissionActivity.initializeFromAdminSubUsers and installs a new AdminSubUserAdapter. onResume
 * rereads the preferences and fetches again, so the list follows changes made on other screens.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class AdminSubUserListActivity : AppCompatActivity() {

    /**
     * Every request URL is built by appending a PHP script name to this prefix, so it has to keep
     * its trailing slash.
     */
    private val BASE_URL = "https://backend-host.example/backend/"
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    
    /**
     * Zero means missing: onCreate finishes the activity when the intent has no parent_user_id, so
     * every request this class sends carries a non-zero parent.
     */
    private var parentUserId: Int = 0
    private var parentUserName: String = ""
    /**
     * sessionId, sessionName and selectedDate are copied from AdminPrefs in both onCreate and
     * onResume. The id and date go into the list query, and the id and name are forwarded to the
     * keypad and clipboard confirmation screens.
     */
    private var sessionId: Int = 0
    private var sessionName: String = ""
    private var selectedDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_sub_user_list)

        parentUserId = intent.getIntExtra("parent_user_id", 0)
        parentUserName = intent.getStringExtra("parent_user_name") ?: ""
        
        // Retrieve session/time and date from SharedPreferences
        val appPrefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = appPrefs.getInt("selected_time_id", 0)
        sessionName = appPrefs.getString("selected_time_str", "") ?: ""
        selectedDate = appPrefs.getString("selected_date", "") ?: ""
        
        // Default to today's date if not set
        if (selectedDate.isEmpty()) {
            // Locale.US keeps the date string in ASCII digits as year-month-day with hyphens,
            // whatever the device locale, because the string is appended straight into the query.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = dateFormat.format(Date())
        }

        // This check runs after the preference reads but before any view lookup, and the early
        // return skips fetching, so a missing id never reaches the backend.
        if (parentUserId == 0) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)

        tvTitle.text = "$parentUserName - ထိုးသားစာရင်း"

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        // The add button passes only the parent fields, with no "id" extra, while the edit
        // callback in parseSubUsers opens the same screen with the row's id and values.
        fabAdd.setOnClickListener {
            val intent = Intent(this, AdminAddSubUserActivity::class.java).apply {
                putExtra("parent_user_id", parentUserId)
                putExtra("parent_user_name", parentUserName)
            }
            startActivity(intent)
        }

        fetchSubUsers()
    }

    /**
     * onResume also follows onCreate on first launch, so both methods start a fetch. After that,
     * the list reloads whenever the user returns from the add, edit, keypad or clipboard screens.
     */
    override fun onResume() {
        super.onResume()
        // Reload session and date settings and refresh the list
        val appPrefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = appPrefs.getInt("selected_time_id", 0)
        sessionName = appPrefs.getString("selected_time_str", "") ?: ""
        selectedDate = appPrefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = dateFormat.format(Date())
        }
        fetchSubUsers()
    }

    /**
     * Each call creates its own single-thread executor and shuts it down right after queueing the
     * task. shutdown lets the queued task finish and then frees the thread. Results come back
     * through a main-looper Handler because parseSubUsers and Toast touch the UI.
     */
    private fun fetchSubUsers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                // Add date and time parameters for daily calculation
                var urlStr = "${BASE_URL}get_sub_users.php?parent_user_id=$parentUserId"
                // session_id is added only when positive and date only when non-empty. For
                // example, parent 7 with session 2 gives
                // get_sub_users.php?parent_user_id=7&session_id=2 followed by the date, while
                // session 0 leaves that parameter out.
                if (sessionId > 0) urlStr += "&session_id=$sessionId"
                if (selectedDate.isNotEmpty()) urlStr += "&date=$selectedDate"
                
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Both timeouts are 10 seconds. When one expires, it throws into the catch below
                // and shows up as a network error toast.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                
                // Reading responseCode sends the request. Only HTTP 200 bodies are parsed, and any
                // other code is only shown as a number.
                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseSubUsers(response) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: $code", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                conn?.disconnect()
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. If status is missing or is anything but "success", the response is
     * ignored and the previous adapter stays. Malformed JSON or a missing id, parent_user_id,
     * username or commission_rate throws into the catch, so the whole list is discarded with a
     * parse error toast.
     */
    private fun parseSubUsers(jsonString: String) {
        try {
            val jsonObject = JSONObject(jsonString)
            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                val dataArray = jsonObject.getJSONArray("data")
                val subUserList = mutableListOf<AdminSubUser>()

                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    // Optional fields fall back to defaults: a missing is_active means active, and
                    // only the integer 1 counts as active, so 0 or 2 both mean inactive. Missing
                    // money fields become 0.0.
                    val isActive = if (obj.has("is_active")) obj.getInt("is_active") == 1 else true
                    val sales = if (obj.has("total_sales")) obj.getDouble("total_sales") else 0.0
                    val commissionAmount = if (obj.has("commission_amount")) obj.getDouble("commission_amount") else 0.0
                    val netAmount = if (obj.has("net_amount")) obj.getDouble("net_amount") else 0.0

                    // displayId falls back to the 1-based position when display_id is absent or
                    // JSON null, so the third row without one gets 3.
                    subUserList.add(
                        AdminSubUser(
                            id = obj.getInt("id"),
                            parentUserId = obj.getInt("parent_user_id"),
                            displayId = if (obj.has("display_id") && !obj.isNull("display_id")) obj.getInt("display_id") else (i + 1),
                            username = obj.getString("username"),
                            commissionRate = obj.getInt("commission_rate"),
                            isActive = isActive,
                            totalSales = sales,
                            commissionAmount = commissionAmount,
                            netAmount = netAmount
                        )
                    )
                }
                
                // Initialize commission data with the fetched sub-users
                CommissionActivity.initializeFromAdminSubUsers(subUserList)

                // A new adapter replaces the old one on every successful fetch. The callbacks read
                // parentUserId, sessionId and sessionName when tapped, not when built, so they
                // pick up values refreshed by onResume.
                val adapter = AdminSubUserAdapter(
                    subUserList = subUserList,
                    onEdit = { subUser ->
                        val intent = Intent(this, AdminAddSubUserActivity::class.java).apply {
                            // Along with the parent fields, the edit intent carries the row's id,
                            // display number, username and commission rate.
                            putExtra("id", subUser.id)
                            putExtra("display_id", subUser.displayId)
                            putExtra("parent_user_id", parentUserId)
                            putExtra("parent_user_name", parentUserName)
                            putExtra("username", subUser.username)
                            putExtra("commission_rate", subUser.commissionRate)
                        }
                        startActivity(intent)
                    },
                    onDelete = { subUser ->
                        showDeleteConfirmation(subUser)
                    },
                    onAddVoucher = { subUser ->
                        val intent = Intent(this, AdminKeypadActivity::class.java).apply {
                            // The keypad gets both the sub-user and the session id and name that
                            // are current at tap time.
                            putExtra("sub_user_id", subUser.id)
                            putExtra("sub_user_name", subUser.username)
                            putExtra("parent_user_id", parentUserId)
                            putExtra("session_id", sessionId)
                            putExtra("session_name", sessionName)
                        }
                        startActivity(intent)
                    },
                    onPastVoucher = { subUser ->
                        showClipboardPreview(subUser)
                    },
                    onViewNumbers = { subUser ->
                        val intent = Intent(this, AdminSubUserNumbersActivity::class.java).apply {
                            // The numbers screen receives only the sub-user's id and name, with no
                            // parent or session.
                            putExtra("sub_user_id", subUser.id)
                            putExtra("sub_user_name", subUser.username)
                        }
                        startActivity(intent)
                    },
                    onViewVouchers = { subUser ->
                        val intent = Intent(this, AdminSubUserVouchersActivity::class.java).apply {
                            // The vouchers screen gets the sub-user and parent ids but no session
                            // fields.
                            putExtra("sub_user_id", subUser.id)
                            putExtra("sub_user_name", subUser.username)
                            putExtra("parent_user_id", parentUserId)
                        }
                        startActivity(intent)
                    }
                )
                recyclerView.adapter = adapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Nothing is deleted until the positive button is pressed. The negative button has a null
     * listener, so it only closes the dialog.
     */
    private fun showDeleteConfirmation(subUser: AdminSubUser) {
        AlertDialog.Builder(this)
            .setTitle("ထိုးသားဖျက်မည်")
            .setMessage("${subUser.username} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ -> deleteSubUser(subUser.id) }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Uses the same per-call executor pattern as fetchSubUsers. The id goes as a form-encoded POST
     * body such as id=42.
     */
    private fun deleteSubUser(subUserId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}delete_sub_user.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val postData = "id=$subUserId"
                // The body holds only an integer id, so the writer's default charset does not
                // change the bytes sent.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Any code other than 200 shows its number, and the list stays as it was.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // The JSON is parsed inside the posted block, on the main thread. On success
                    // the list is fetched again so the deleted row drops out. Otherwise the
                    // server's message, or a fixed fallback text, is shown.
                    handler.post {
                        try {
                            val jsonObject = JSONObject(response)
                            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                fetchSubUsers()
                            } else {
                                val msg = if (jsonObject.has("message")) jsonObject.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch(e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // This second read of responseCode returns the code already received by the
                    // check above.
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Unlike fetchSubUsers, this toast leaves out the exception message.
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Builds the import dialog in code. PAST loads the first clipboard item into an editable
     * field. The confirm button parses the field with CopyLogic.parse, keeps valid items across
     * rounds while only the failing lines stay for editing, and hands everything collected to
     * ClipboardConfirmationActivity once a parse has no invalid lines.
     */
    private fun showClipboardPreview(subUser: AdminSubUser) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // 16dp in pixels: at density 2.0 this is 32px, and the halves used for inner spacing are
        // 16px.
        val padding = (16 * resources.displayMetrics.density).toInt()

        // Create Views programmatically
        val mainLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        // FIELD 1: Header
        val tvHeader = android.widget.TextView(this).apply {
            text = "Clipboard Preview"
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(android.graphics.Color.parseColor("#1976D2"))
            setPadding(0, 0, 0, padding / 2)
            // The header is created hidden, and nothing in this method makes it visible.
            visibility = android.view.View.GONE
        }

        // FIELD 2: Instruction
        val tvInstruction = android.widget.TextView(this).apply {
            text = "PAST ကိုနှိပ်ပါ"
            textSize = 14f
            setTextColor(android.graphics.Color.BLUE)
            setPadding(0, 0, 0, padding / 2)
        }

        // FIELD 3: Large editable EditText (Scrollable)
        val etContent = android.widget.EditText(this).apply {
            hint = "Clipboard text will appear here..."
            textSize = 14f
            setTextColor(android.graphics.Color.BLACK)
            setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.WHITE)
                setStroke(1, android.graphics.Color.GRAY)
                cornerRadius = 8f
            }
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            // A multi-line text class lets Enter insert newlines, which fits the parser's per-line
            // results: invalid lines are joined back with newlines for editing.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
            // No maxLines constraint - allows unlimited scrolling
        }

        // Wrap EditText in ScrollView for proper scrolling
        val scrollView = android.widget.ScrollView(this).apply {
            // Make the content fill the viewport
            isFillViewport = true
            addView(etContent, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            // The scroll area is fixed at 400dp, which is 800px at density 2.0. isFillViewport
            // stretches the field to at least that height, and longer text scrolls.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                (400 * resources.displayMetrics.density).toInt() // Fixed height of 400dp
            )
        }

        // FIELD 4: Buttons (CANCEL | PAST | ထည့်မယ်)
        val buttonLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END
            // Each of the three buttons has width 0 and weight 1, so each takes a third of the
            // row.
            weightSum = 3f // Allocate space for 3 buttons
            setPadding(0, padding, 0, 0)
        }

        val btnCancel = android.widget.Button(this).apply {
            text = "CANCEL"
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val btnPast = android.widget.Button(this).apply {
            text = "PAST"
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val btnConfirm = android.widget.Button(this).apply {
            text = "ထည့်မယ်"
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        buttonLayout.addView(btnCancel)
        buttonLayout.addView(btnPast)
        buttonLayout.addView(btnConfirm)

        // Build the layout
        mainLayout.addView(tvHeader)
        mainLayout.addView(tvInstruction)
        mainLayout.addView(scrollView)
        mainLayout.addView(buttonLayout)

        // Create Dialog
        val dialog = AlertDialog.Builder(this)
            .setView(mainLayout)
            .setCancelable(false)
            .create()

        // Shared by the PAST and confirm handlers for as long as the dialog lives. PAST clears it,
        // and each partial parse adds that round's raw items. A clean parse combines it with the
        // new items.
        val accumulatedValidItems = mutableListOf<com.synerel.two_d_admin.utils.ParsedItem>()

        // The dialog is built non-cancelable, so back presses and outside taps do not close it.
        // Only CANCEL or a successful confirm closes it.
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        // Handle PAST button click
        btnPast.setOnClickListener {
            // Only the first clip item is read, coerced to text. An empty or absent clipboard
            // leaves the field unchanged and only updates the instruction line.
            val clipText = clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""

            if (clipText.isNotEmpty()) {
                // Load clipboard text into EditText and make it visible
                etContent.setText(clipText)
                etContent.visibility = android.view.View.VISIBLE
                
                tvInstruction.text = "PAST ကိုနှိပ်ပြီးပါပြီ။ 'ထည့်မယ်' ကိုနှိပ်ပါ။"
                tvInstruction.setTextColor(android.graphics.Color.BLUE)

                // Clear accumulated items for fresh parse
                accumulatedValidItems.clear()
            } else {
                tvInstruction.text = "Clipboard မရှိပါ"
            }
        }

        // Handle ထည့်မယ် (Confirm) button click
        btnConfirm.setOnClickListener {
            // The text is trimmed before parsing. Blank text skips parsing and sends only the
            // items accumulated so far.
            val newText = etContent.text.toString().trim()

            val combinedItems = mutableListOf<com.synerel.two_d_admin.utils.ParsedItem>()

            // Parse the entered text
            if (newText.isNotBlank()) {
                try {
                    // If CopyLogic.parse throws, its message goes to the instruction line and the
                    // dialog stays open with the text unchanged.
                    val parseResult = com.synerel.two_d_admin.utils.CopyLogic.parse(newText)

                    // Example: five lines with two failing. The first branch stores that round's
                    // raw items, replaces the field with the two bad lines and returns. Once they
                    // are corrected, a confirm with no invalid lines adds its items to the stored
                    // ones. When no line parses, the red branch shows the bad lines and stores
                    // nothing.
                    if (parseResult.invalidLines.isNotEmpty()) {
                        // PARTIAL SUCCESS (Valid + Invalid)
                        // Keep the valid items and show only the invalid lines for correction.
                        if (parseResult.successfulItems.isNotEmpty() && parseResult.invalidLines.isNotEmpty()) {
                            // Accumulate & Filter
                            accumulatedValidItems.addAll(parseResult.rawItems)

                            // Keeps only the failing lines, one per row, so the user edits just
                            // those and lines already stored are not parsed twice.
                            val invalidOnlyText = parseResult.invalidLines.joinToString("\n")

                            etContent.setText(invalidOnlyText)
                            etContent.visibility = android.view.View.VISIBLE
                            tvInstruction.text = "မှန်ကန်သော စာကြောင်းများ(${parseResult.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပါ။"
                            tvInstruction.setTextColor(android.graphics.Color.BLACK)
                            return@setOnClickListener
                        }

                        // FAILURE (Only Invalid)
                        // Show the invalid lines with a red instruction
                        etContent.setText(parseResult.invalidLines.joinToString("\n"))
                        etContent.visibility = android.view.View.VISIBLE
                        tvInstruction.text = "မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပါ"
                        tvInstruction.setTextColor(android.graphics.Color.RED)
                        return@setOnClickListener
                    }

                    // SUCCESS! Add newly parsed items to accumulator
                    combinedItems.addAll(accumulatedValidItems)
                    // The accumulated items go first, so earlier rounds keep their order ahead of
                    // the latest parse.
                    combinedItems.addAll(parseResult.rawItems)
                } catch (e: Exception) {
                    tvInstruction.text = "Error: ${e.message}"
                    return@setOnClickListener
                }
            } else {
                // If no new text, just use accumulated items
                combinedItems.addAll(accumulatedValidItems)
            }

            // Reached when the field is blank with nothing stored, or when a parse yields no items
            // and no invalid lines. A toast is shown and the dialog stays open.
            if (combinedItems.isEmpty()) {
                Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Packs every collected item into rawItems, leaves successfulItems empty and sums the
            // amounts: items of 100, 200 and 500 give a totalAmount of 800. Because it travels as
            // an intent extra, ParseResult has to be Parcelable or Serializable.
            val finalResult = com.synerel.two_d_admin.utils.ParseResult(
                successfulItems = mutableListOf(),
                rawItems = combinedItems,
                invalidLines = emptyList(),
                unsupportedModes = emptyList(),
                totalAmount = combinedItems.sumOf { it.amount }
            )

            // The dialog is closed before the next screen starts, so the accumulated items are not
            // reused for this sub-user.
            dialog.dismiss()

            val intent = Intent(this, ClipboardConfirmationActivity::class.java).apply {
                putExtra("parse_result", finalResult)
                putExtra("sub_user_id", subUser.id)
                putExtra("sub_user_name", subUser.username)
                putExtra("parent_user_id", parentUserId)
                // The session values come from the fields at confirm time, which onResume may have
                // refreshed since the dialog opened.
                putExtra("session_id", sessionId)
                putExtra("session_name", sessionName)
            }
            startActivity(intent)

        }

        // Show the dialog
        dialog.show()
    }
}
