/*
 * Empty Item holding no data; only its class tells it apart.
 */
package com.talrivel.music.abb.model;

public class LoadingItem implements Item {
}
