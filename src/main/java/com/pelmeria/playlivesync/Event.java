/*
 * Kinds of file change that a sync payload can carry.
 */
package com.pelmeria.playlivesync;

public enum Event {
    add,
    unlink,
    unlinkDir,
    change
}
