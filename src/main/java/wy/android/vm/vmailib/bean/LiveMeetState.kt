/*
 * States of a live recording session, with a mapping from device status codes to these states.
 */
package wy.android.vm.vmailib.bean

enum class LiveMeetState {
    /*当前页无操作状态*/
    None,
    Ready, Starting, Pause,ReStarting,ErrorOfOpen,ErrorOfOutMemory,ErrorOfLowBattery,
    Stop;

    /**
     * True only for Starting and ReStarting, so Pause and the error states count as not started.
     */
    val isStart:Boolean
        get() {
            return this == Starting || this == ReStarting
        }

    companion object {
        /**
         * A non-null parameter overrides the state only for 0, 254 and 255. For example, state 1
         * with parameter 254 gives ErrorOfLowBattery, state 1 with parameter 7 stays Starting, and
         * state 9 gives None.
         */
        fun parseState(state: Int, parameter: Int?=null): LiveMeetState {
            var ste = when (state) {
                0 -> Stop
                1 -> Starting
                2 -> Pause
                3 -> ReStarting
                else -> None
            }
            if (parameter!=null){
                ste = when(parameter){
                    0 -> ErrorOfOpen
                    254 -> ErrorOfLowBattery
                    255 -> ErrorOfOutMemory
                    else -> ste
                }
            }
            return ste
        }
    }
}
