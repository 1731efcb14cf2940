/*
 * Declares a suspending invoke with a CoroutineScope receiver. Its body performs no work.
 */
package wy.android.vm.vmailib.service

import kotlinx.coroutines.CoroutineScope

class OnCharacteristicChangedBlock {
        suspend operator fun CoroutineScope.invoke() {
    }
}
