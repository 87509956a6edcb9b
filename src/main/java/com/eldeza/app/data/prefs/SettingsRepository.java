package com.eldeza.app.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The download settings, kept in the app's preferences. Written in Java so that Kotlin callers may
 * read keep-when-locked both as getKeepDownloadWhenLocked() and as the property keepDownloadWhenLocked.
 */
public final class SettingsRepository {
    private final SharedPreferences prefs;

    public SettingsRepository(Context context) {
        prefs = context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE);
    }

    /** Parts a file of this platform is fetched in at once. */
    public int downloadThreadsFor(String platform) {
        return prefs.getInt("threads_" + platform, 4);
    }

    public void setDownloadThreads(String platform, int threads) {
        prefs.edit().putInt("threads_" + platform, threads).apply();
    }

    /** The chosen folder (a tree URI), or null for the app's own download folder. */
    public String getDownloadDirUri() {
        return prefs.getString("download_dir", null);
    }

    public void setDownloadDirUri(String uri) {
        prefs.edit().putString("download_dir", uri).apply();
    }

    public int getMaxConcurrentDownloads() {
        return prefs.getInt("max_concurrent", 3);
    }

    public void setMaxConcurrentDownloads(int count) {
        prefs.edit().putInt("max_concurrent", count).apply();
    }

    /** Bytes per second a task may take; 0 is no limit. */
    public long getDownloadSpeedLimit() {
        return prefs.getLong("speed_limit", 0L);
    }

    public void setDownloadSpeedLimit(long bytesPerSecond) {
        prefs.edit().putLong("speed_limit", bytesPerSecond).apply();
    }

    public int getDownloadRetryCount() {
        return prefs.getInt("retry_count", 3);
    }

    public void setDownloadRetryCount(int count) {
        prefs.edit().putInt("retry_count", count).apply();
    }

    public boolean getKeepDownloadWhenLocked() {
        return prefs.getBoolean("keep_when_locked", true);
    }

    public void setKeepDownloadWhenLocked(boolean keep) {
        prefs.edit().putBoolean("keep_when_locked", keep).apply();
    }

    public boolean getNotificationShowSpeed() {
        return prefs.getBoolean("notification_speed", true);
    }

    public void setNotificationShowSpeed(boolean show) {
        prefs.edit().putBoolean("notification_speed", show).apply();
    }
}
