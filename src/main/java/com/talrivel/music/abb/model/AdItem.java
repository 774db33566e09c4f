/*
 * Empty Item carrying no data; only its class tells it apart.
 */
package com.talrivel.music.abb.model;

public class AdItem implements Item {
}
