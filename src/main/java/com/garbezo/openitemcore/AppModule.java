/*
 * Declares two module hooks, init with an AppConfig and register with an AppState, each returning
 * an AppModule.
 */
package com.garbezo.openitemcore;

import com.garbezo.openitemcore.lib.AppState;

public interface AppModule {

    AppModule init(AppConfig appConfig);

    AppModule register(AppState appState);
}
