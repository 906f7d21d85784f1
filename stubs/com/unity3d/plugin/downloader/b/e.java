// Replacement for the Unity downloader plugin's curl-logging configuration: a log tag and a level.
package com.unity3d.plugin.downloader.b;

import android.util.Log;

final class e {
    final String tag;
    final int level;

    e(String tag, int level) {
        this.tag = tag;
        this.level = level;
    }

    static boolean access$1700(e config) {
        return Log.isLoggable(config.tag, config.level);
    }

    static void access$1600(e config, String line) {
        Log.println(config.level, config.tag, line);
    }
}
