package com.garbezo.openitemcore.lib.ui.themes;

/**
 * Marker type of the themes that ThemeLoader loads by name.
 */
public interface ITheme {
}
