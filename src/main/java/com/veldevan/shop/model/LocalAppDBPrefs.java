/*
 * DBPrefs subclass that adds only an empty private nested class and no behavior of its own.
 */
package com.veldevan.shop.model;

class LocalAppDBPrefs extends DBPrefs {
    private class Key {
    }
}
