/*
 * Formats one byte as two uppercase hex digits. Masking with 255 turns negative bytes into 80 to
 * FF; for example, -1 becomes FF.
 */
package wy.android.vm.vmailib.service

object OtaCmdByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        return String.format("%02X",b.toInt() and 255)
    }
}
