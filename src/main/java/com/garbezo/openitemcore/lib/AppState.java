package com.garbezo.openitemcore.lib;

/**
 * Empty marker type that AppModule.register receives.
 */
public interface AppState {
}
