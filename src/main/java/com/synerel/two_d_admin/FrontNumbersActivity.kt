/*
 * Passes "front" and "Front Numbers" to NumberListActivity; adds no behaviour of its own.
 */
package com.synerel.two_d_admin

class FrontNumbersActivity : NumberListActivity("front", "Front Numbers")
