/*
 * IOException carrying an optional numeric RPC error code beside the message.
 */
package com.alteria.app.protocol

import java.io.IOException

internal class RpcException(val code: Int?, message: String) : IOException(message)
