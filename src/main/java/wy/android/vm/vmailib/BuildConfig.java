package wy.android.vm.vmailib;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "wy.android.vm.vmailib";
    public static final String LIBRARY_PACKAGE_NAME = "wy.android.vm.vmailib";
    public static final String BUILD_TYPE = "release";
}
