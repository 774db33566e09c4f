package com.talrivel.music.abb.model;

/**
 * A row of a result list: a stream, a header, a loading row or an ad.
 */
public interface Item {
}
