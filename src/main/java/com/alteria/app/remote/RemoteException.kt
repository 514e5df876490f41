package com.alteria.app.remote

import java.io.IOException

/** A failure reported by the Remote service or the link to it; code is its machine-readable kind. */
class RemoteException(val code: String, message: String) : IOException(message)
