package com.synerel.two_d_admin

import androidx.appcompat.app.AppCompatActivity

class AdminSubUserVouchersActivity : AppCompatActivity()
