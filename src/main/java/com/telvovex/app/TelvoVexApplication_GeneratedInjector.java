package com.telvovex.app;

/**
 * DI injector for TelvoVexApplication.
 */
public interface TelvoVexApplication_GeneratedInjector {
    /**
     * SingletonC implements this, so the root component can inject TelvoVexApplication.
     */
    void injectTelvoVexApplication(TelvoVexApplication telvoVexApplication);
}
