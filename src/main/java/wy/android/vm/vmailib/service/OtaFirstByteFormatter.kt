/*
 * Gives the same two-digit uppercase hex formatting as OtaCmdByteFormatter; for example, the byte
 * -16 becomes F0.
 */
package wy.android.vm.vmailib.service

object OtaFirstByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        return String.format("%02X",b.toInt() and 255)
    }

}
