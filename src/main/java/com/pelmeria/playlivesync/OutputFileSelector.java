package com.pelmeria.playlivesync;

import java.io.File;

public interface OutputFileSelector {
    File get(Change change);
}
