/*
 * Fixed set of four transport kinds, compared by constant, not value.
 */
package com.alteria.app.data

enum class Transport { SSH, DIRECT, REMOTE, ROVE_REMOTE }
