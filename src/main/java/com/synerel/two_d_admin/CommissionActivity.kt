package com.synerel.two_d_admin

import androidx.appcompat.app.AppCompatActivity

class CommissionActivity : AppCompatActivity() {
    companion object {
        // The sub-users of the last list the admin opened.
        var adminSubUsers: List<AdminSubUser> = emptyList()
            private set

        fun initializeFromAdminSubUsers(subUsers: List<AdminSubUser>) {
            adminSubUsers = subUsers
        }
    }
}
