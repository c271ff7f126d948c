/*
 * Empty interface declaring no methods; AppModule.init takes it as its parameter type.
 */
package com.garbezo.openitemcore;

public interface AppConfig {
}
