/*
 * Tracks three connection conditions, each set independently through volatile flags; ready is true
 * only once all three hold, and reset clears them together.
 */
package wy.android.vm.vmailib.service

class BleConnectionReadiness {
    @Volatile var commandNotifications = false
    @Volatile var audioNotifications = false
    @Volatile var authenticated = false

    val ready: Boolean
        get() = commandNotifications && audioNotifications && authenticated

    fun reset() {
        commandNotifications = false
        audioNotifications = false
        authenticated = false
    }
}
