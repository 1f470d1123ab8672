package com.pelmeria.playlivesync;

public enum RestartType {
    none,
    partial,
    full
}
