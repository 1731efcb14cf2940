/*
 * Formats a byte as two lowercase hex digits, so 10 gives "0a" and -1 gives "ff".
 */
package com.telvovex.app.data.ota

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
