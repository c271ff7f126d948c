/*
 * Theme type with no members of its own beyond the ITheme marker.
 */
package com.garbezo.openitemcore.lib.ui.themes;

public class Makopano911 implements ITheme {
}
