/*
 * Empty final class with no members that holds nothing at run time.
 */
package com.telvovex.app;

public final class TelvoVexApplication_ComponentTreeDeps {}
