/*
 * An Item with no fields or methods; only its type sets it apart from other Items.
 */
package com.talrivel.music.abb.model;

public class NativeAdItem implements Item {
}
