package com.caldelia.account

/** Account or Payments failure; status is the HTTP code, or 0 for local and connection errors. */
class AccountFailure(val status: Int, message: String) : Exception(message)
