/*
 * Gives bound screens the service's controller; as a plain Binder it serves only clients in the
 * same process.
 */
package com.talrivel.music.player;

import android.os.Binder;

/**
 * What BackgroundPlayer hands to the screens that bind to it.
 */
public class PlayerBinder extends Binder {
    private final PlayerController controller;

    public PlayerBinder(PlayerController controller) {
        this.controller = controller;
    }

    public PlayerController getController() {
        return controller;
    }
}
