/*
 * Holds a single shared registry of equalizer clients and reports to an optional listener when use
 * begins or ends.
 */
package com.evbevia.etmusicplayerpro.EqualizerPro;

import java.util.ArrayList;
import java.util.List;

public class EqualizerManager {
    private static EqualizerManager instance;

    private List<EqualizerClient> clients = new ArrayList<>();
    private EqualizerUsageListener listener;

    private EqualizerManager() {
    }

    public static EqualizerManager getInstance() { 
        if (instance == null) {
            instance = new EqualizerManager();
        }
        
        return instance;
    }

    /**
     * A client is stored once, but onActive fires on every register call, duplicates included.
     */
    public void register(EqualizerClient client) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
        
        if (listener != null) {
            listener.onActive();
        }
    }

    public void unregister(EqualizerClient client) {
        if (clients.contains(client)) {
            clients.remove(client);
        }

        // onInactive fires whenever the list is empty after the call, even if the client was never
        // registered.
        if (clients.isEmpty() && listener != null) {
            listener.onInactive();
        }
    }

    public interface EqualizerClient {
    }
}
