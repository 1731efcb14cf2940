// Stand-in for the FastBLE SDK (com.clj.fastble): the scanner singleton (the library locks on it).
package com.clj.fastble.scan;

public class BleScanner {
    private static final BleScanner INSTANCE = new BleScanner();

    public static BleScanner getInstance() {
        return INSTANCE;
    }
}
