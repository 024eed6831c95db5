/*
 * Passes "closed" and "Closed Numbers" to NumberListActivity; adds no behaviour of its own.
 */
package com.synerel.two_d_admin

class ClosedNumbersActivity : NumberListActivity("closed", "Closed Numbers")
