/*
 * Supplies a key function that returns null for every index.
 */
package com.alteria.app.ui

private class SessionItemsDefaultKey : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return null
    }
}
