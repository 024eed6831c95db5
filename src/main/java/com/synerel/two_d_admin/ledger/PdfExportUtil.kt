/*
 * Renders number and amount rows into a paged A4 PDF in the app's files directory, then shares
 * that file through a FileProvider content URI. generateNumberPdf must run before shareFile for
 * the same file name, because shareFile only toasts and returns when the file is missing. The
 * isPayoutBook flag picks both the file name and the title, so the caller has to pass the matching
 * name to shareFile. Each outcome is reported to the user as a short toast, and no exception is
 * passed back to the caller.
 */
package com.synerel.two_d_admin.ledger

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

// Name of the number-collection PDF that generateNumberPdf writes with isPayoutBook = false
const val NUMBER_COLLECTION_PDF = "number_collection.pdf"

object PdfExportUtil {
    /**
     * A4 size in PostScript points, which are the units that PdfDocument page sizes use.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842

    /**
     * Writes a title, one row per number (number, amount) and the total into the app's files,
     * starting a new A4 page when one is full.
     */
    fun generateNumberPdf(
        context: Context,
        numberData: List<Pair<String, Int>>,
        totalAmount: Int,
        isPayoutBook: Boolean
    ) {
        // shareFile has to be given this same name, NUMBER_COLLECTION_PDF or "payout_book.pdf", to
        // find the file.
        val fileName = if (isPayoutBook) "payout_book.pdf" else NUMBER_COLLECTION_PDF
        val document = PdfDocument()
        val paint = Paint().apply { textSize = 14f }
        var pageNumber = 1
        var page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
        page.canvas.drawText(if (isPayoutBook) "Payout Book" else "Number Collection", 60f, 50f, paint)
        var y = 80f
        // Total is added as the last row, so it goes through the same paging as the numbers. The
        // first page draws rows at y 80, 100 … 800, which is 37 rows. Later pages start at 50 and
        // fit 38 rows.
        for ((number, amount) in numberData + ("Total" to totalAmount)) {
            // The check runs before drawing. Any y above 802 would fall within the bottom margin,
            // so the row goes to a fresh page instead.
            if (y > PAGE_HEIGHT - 40) {
                document.finishPage(page)
                page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, ++pageNumber).create())
                y = 50f
            }
            page.canvas.drawText(number, 60f, y, paint)
            page.canvas.drawText(amount.toString(), 300f, y, paint)
            y += 20f
        }
        // The page still open must be finished before writeTo, which refuses to write while a page
        // is in progress.
        document.finishPage(page)

        // A write failure only shows its message in a toast. No partial-file cleanup is done.
        try {
            FileOutputStream(File(context.filesDir, fileName)).use { document.writeTo(it) }
            Toast.makeText(context, "PDF သိမ်းဆည်းပြီးပါပြီ: $fileName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // Runs after both the success and the failure branch, because the catch takes every
        // Exception.
        document.close()
    }

    /**
     * Sends a file written by generateNumberPdf through the FileProvider, in a chooser.
     */
    fun shareFile(context: Context, fileName: String, subject: String, chooserTitle: String) {
        val file = File(context.filesDir, fileName)
        // The missing-file case covers a share pressed before any PDF was generated for this name.
        if (!file.exists()) {
            Toast.makeText(context, "PDF ဖိုင် မရှိသေးပါ", Toast.LENGTH_SHORT).show()
            return
        }
        // The authority has to match the FileProvider declared for the app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // Without this flag, the app chosen in the chooser could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
