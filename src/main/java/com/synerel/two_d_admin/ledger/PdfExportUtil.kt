package com.synerel.two_d_admin.ledger

import android.content.Context

// Name of the number-collection PDF that generateNumberPdf writes with isPayoutBook = false
const val ActionNumberCollection = "number_collection.pdf"

object PdfExportUtil {
    fun generateNumberPdf(
        context: Context,
        numberData: List<Pair<String, Int>>,
        totalAmount: Int,
        isPayoutBook: Boolean
    ) {
    }

    fun shareFile(context: Context, fileName: String, subject: String, chooserTitle: String) {
    }
}
