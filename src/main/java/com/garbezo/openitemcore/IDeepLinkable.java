/*
 * Empty marker interface declaring no methods, so implementing it adds no behavior.
 */
package com.garbezo.openitemcore;

public interface IDeepLinkable {
}
