/*
 * Shows one server-kept list of two-digit numbers and lets the admin add or delete entries, with
 * the list type and title fixed by the subclass through the constructor. onResume starts
 * loadNumbers, which fetches on a worker thread and then, on the main thread, refills the shared
 * numbers list and tells the adapter it changed. The add dialog and each row's delete button both
 * end in saveNumber, which posts the change and, on success, calls loadNumbers again. The numbers
 * list is written only inside main-thread posts, and the adapter reads that same list object.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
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
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Shared screen of the closed and front number lists. [type] is the list the backend keeps
 * ("closed" or "front"); it is the only difference between the two screens.
 */
abstract class NumberListActivity(private val type: String, private val listTitle: String) : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvEmpty: TextView
    /**
     * The adapter reads this list directly, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val numbers = mutableListOf<String>()
    private lateinit var adapter: NumberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_list)

        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)
        tvEmpty = findViewById(R.id.tvEmpty)
        findViewById<TextView>(R.id.tvTitle).text = listTitle

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The delete callback receives the number string bound to the tapped row, not its
        // position.
        adapter = NumberAdapter(numbers) { number -> showDeleteConfirmation(number) }
        recyclerView.adapter = adapter

        btnBack.setOnClickListener { finish() }
        fabAdd.setOnClickListener { showAddNumberDialog() }
    }

    /** Also runs after onCreate, so the list is fetched on start and whenever the screen returns. */
    override fun onResume() {
        super.onResume()
        loadNumbers()
    }

    private fun loadNumbers() {
        // Each call makes its own one-thread executor, and the shutdown below lets the queued task
        // finish before the thread ends.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            // Results are collected here and handed over only in the final post, so the worker
            // never touches numbers.
            val tempList = mutableListOf<String>()
            try {
                val url = URL("https://admin-panel.example/backend/get_number_list.php?type=$type")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // A non-200 reply or a status other than success leaves tempList empty. An
                // exception part way through keeps the items added before it. In every case the
                // post below still runs and replaces the shown list.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().readText()
                    val json = JSONObject(response)
                    if (json.has("status") && json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            // For example, data [{"number":"07"}] gives the list ["07"].
                            tempList.add(dataArray.getJSONObject(i).getString("number"))
                        }
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Runs on the main thread after every fetch attempt. tvEmpty is shown exactly when the
            // refreshed list has no entries.
            Handler(Looper.getMainLooper()).post {
                numbers.clear()
                numbers.addAll(tempList)
                adapter.notifyDataSetChanged()
                tvEmpty.visibility = if (numbers.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        executor.shutdown()
    }

    /**
     * The number input type and the two-character filter limit what can be typed. The save
     * button's check still rejects anything else, such as an empty field.
     */
    private fun showAddNumberDialog() {
        val editText = EditText(this).apply {
            hint = "ဂဏန်း (00-99)"
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(2))
            setPadding(50, 30, 50, 30)
        }

        AlertDialog.Builder(this)
            .setTitle(listTitle)
            .setView(editText)
            .setPositiveButton("သိမ်းမယ်") { _, _ ->
                val number = editText.text.toString().trim()
                // A single digit is saved with a leading 0, as the winning-number dialog does.
                if (number.length == 2 && number.all { it.isDigit() }) {
                    saveNumber("save", number, "$number သိမ်းပြီးပါပြီ")
                } else if (number.length == 1 && number.all { it.isDigit() }) {
                    // For example, input 7 is posted as 07, and the success toast also shows 07.
                    saveNumber("save", "0$number", "0$number သိမ်းပြီးပါပြီ")
                } else {
                    // Reached for an empty field or any non-digit text. The dialog still closes
                    // and nothing is sent.
                    Toast.makeText(this, "ဂဏန်း ၂ လုံးထည့်ပါ (00-99)", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("ပယ်ဖျက်", null)
            .show()
    }

    /**
     * This dialog only asks for confirmation. The delete request carries the number exactly as the
     * row shows it.
     */
    private fun showDeleteConfirmation(number: String) {
        AlertDialog.Builder(this)
            .setTitle("ဖျက်မှာလား?")
            .setMessage("$number ကို ဖျက်မှာလား?")
            .setPositiveButton("ဖျက်မယ်") { _, _ ->
                saveNumber("delete", number, "ဖျက်ပြီးပါပြီ")
            }
            .setNegativeButton("မဖျက်ဘူး", null)
            .show()
    }

    /**
     * Posts action=save or action=delete for one number. The list is refetched only when the server
     * answers with status "success".
     */
    private fun saveNumber(action: String, number: String, doneText: String) {
        // Bound to the main looper, so the toasts and the reload of the list run on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val url = URL("https://admin-panel.example/backend/save_number_list.php")
                val con = url.openConnection() as HttpURLConnection
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val writer = OutputStreamWriter(con.outputStream)
                // The values go into the form body as they are. For example, type closed, number
                // 05 and action save give type=closed&number=05&action=save.
                writer.write("type=$type&number=$number&action=$action")
                writer.flush()
                writer.close()

                // Reading the body throws on an error response code, and so does a reply that is
                // not JSON. Both end in the catch below, where the network toast shows and the
                // list is not reloaded.
                val json = JSONObject(con.inputStream.bufferedReader().use { it.readText() })
                handler.post {
                    if (json.optString("status") == "success") {
                        Toast.makeText(this, doneText, Toast.LENGTH_SHORT).show()
                        // A fresh fetch runs instead of editing numbers locally, so the screen
                        // shows what the server now stores.
                        loadNumbers()
                    } else {
                        // Falls back to a fixed text when the reply has no message field.
                        Toast.makeText(this, json.optString("message", "Save Failed"), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Holds the items by reference, so changes to the activity's numbers list show once
     * notifyDataSetChanged is called.
     */
    inner class NumberAdapter(
        private val items: List<String>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<NumberAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvNumber: TextView = view.findViewById(R.id.tvNumber)
            val btnDelete: ImageButton = view.findViewById(R.id.btnDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_number_list, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val number = items[position]
            holder.tvNumber.text = number
            // The listener is reset on every bind, so a recycled row always deletes the number it
            // currently shows.
            holder.btnDelete.setOnClickListener { onDelete(number) }
        }

        override fun getItemCount(): Int = items.size
    }
}
