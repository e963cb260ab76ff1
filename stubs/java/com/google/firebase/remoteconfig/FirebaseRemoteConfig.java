// Stand-in for Firebase Remote Config (a Google service that can't be had here): the app's
// defaults overlaid with the values last activated from the "server". The server is in memory:
// a run or test sets its values with the static setServerValues(Map<String, String>), and
// fetchAndActivate() (completed later on the main looper) makes them the active ones.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> serverValues = new HashMap<>();
    private final Map<String, String> activeValues = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Sets what the server serves from now on (for a run or test; not in the real API). */
    public static void setServerValues(Map<String, String> values) {
        INSTANCE.serverValues.clear();
        INSTANCE.serverValues.putAll(values);
    }

    /** No fetch interval applies here: every fetch reaches the in-memory server. */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** Fetches the server's values and activates them; true when the active values changed. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean changed = !activeValues.equals(serverValues);
            activeValues.clear();
            activeValues.putAll(serverValues);
            source.setResult(changed);
        });
        return source.getTask();
    }

    /** The active value, else the default, else "". */
    public String getString(String key) {
        if (activeValues.containsKey(key)) {
            return activeValues.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }
}
