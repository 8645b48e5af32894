/*
 * Returns the installed app's base APK file, refusing split installs because an RRDELTA1 patch
 * rebuilds a single APK.
 */
package com.rensania.updater;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;

/** Resolves the currently installed monolithic base APK for in-process patching. */
public final class InstalledApk {
    private InstalledApk() {}

    public static File monolithicBase(Context context) throws IOException {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.splitSourceDirs != null && info.splitSourceDirs.length > 0) {
            throw new IOException("Split installation is not supported by RRDELTA1");
        }
        if (info.sourceDir == null) throw new IOException("Installed APK unavailable");
        File file = new File(info.sourceDir);
        // The path must name a readable regular file before it serves as the patch base.
        if (!file.isFile() || !file.canRead()) throw new IOException("Installed APK unreadable");
        return file;
    }
}
