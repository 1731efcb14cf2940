package com.telvovex.app;

/**
 * DI injector for MainActivity.
 */
public interface MainActivity_GeneratedInjector {
    /**
     * ActivityC implements this, so an activity component can inject MainActivity.
     */
    void injectMainActivity(MainActivity mainActivity);
}
