/*
 * Single-method listener that receives one value per event.
 */
package com.pelmeria.playlivesync;

public interface Callback<T> {
    void onEvent(T obj);
}
