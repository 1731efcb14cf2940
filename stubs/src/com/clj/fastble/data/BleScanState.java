// Stand-in for the FastBLE SDK (com.clj.fastble): scan state.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE, STATE_SCANNING
}
