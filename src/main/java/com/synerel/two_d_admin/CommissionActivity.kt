package com.synerel.two_d_admin

import androidx.appcompat.app.AppCompatActivity

class CommissionActivity : AppCompatActivity() {
    companion object {
        fun initializeFromAdminSubUsers(subUsers: List<AdminSubUser>) {
        }
    }
}
