/*
 * Shows the admin username and password stored in the private AdminPrefs preferences, with a back
 * button that closes the screen and a button that opens ChangePasswordActivity. The values are
 * read only in onCreate, so they are not re-read when this screen resumes after a password change.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val tvUsername = findViewById<TextView>(R.id.tvUsername)
        val tvPassword = findViewById<TextView>(R.id.tvPassword)
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val btnChangePassword = findViewById<AppCompatButton>(R.id.btnChangePassword)

        // Load data from SharedPreferences
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // When no username is stored, the literal N/A is shown instead.
        val savedUser = prefs.getString("username", "N/A")
        // A missing password falls back to six asterisks.
        val savedPass = prefs.getString("password", "******")

        tvUsername.text = savedUser
        tvPassword.text = savedPass

        btnBack.setOnClickListener {
            finish() // This closes the Activity when the button is clicked
        }

        btnChangePassword.setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))

        }
    }


}
