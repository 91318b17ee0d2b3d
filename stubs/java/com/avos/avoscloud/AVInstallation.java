// Stand-in for LeanCloud's AVInstallation: the registration is kept in memory, every save succeeds.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike LeanCloud's SDK, saves upload nothing; the callback form reports success at once,
 * synchronously.
 */
public class AVInstallation {
    private static final AVInstallation current = new AVInstallation();
    private final String installationId = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Object> fields = new HashMap<>();

    public static AVInstallation getCurrentInstallation() {
        return current;
    }

    public synchronized void put(String key, Object value) {
        fields.put(key, value);
    }

    public synchronized Object get(String key) {
        return fields.get(key);
    }

    public String getInstallationId() {
        return installationId;
    }

    public void saveInBackground() {
    }

    public void saveInBackground(SaveCallback callback) {
        callback.done(null);
    }
}
