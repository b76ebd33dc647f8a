/*
 * Wraps an AssetRepository for one consumer and routes its data-change notices to at most one
 * listener per asset type. Callers register listeners with addListener, then connect and
 * disconnect attach and detach this client through the repository's attachClient and detachClient.
 * find delegates straight to the repository, and onDataChange is the entry point through which
 * notices reach the listeners.
 */
package com.duanqu.qupai.asset;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

public class RepoClient {

    private final HashMap<AssetRepository.AssetType, Listener> listeners = new HashMap<AssetRepository.AssetType, Listener>();
    private final AssetRepository repository;

    public RepoClient(AssetRepository repository) {
        this.repository = repository;
    }

    public void addListener(AssetRepository.AssetType type, Listener listener) {
        // The map holds one listener per type, so a second listener for the same type replaces the
        // first.
        listeners.put(type, listener);
    }

    public void connect() {
        repository.attachClient(this);
    }

    public void disconnect() {
        repository.detachClient(this);
    }

    public List<? extends Asset> find(@Nonnull AssetRepository.AssetType type) {
        return repository.find(type);
    }

    public void onDataChange(@Nonnull AssetRepository.AssetType type) {
        // A null or ALL type notifies every registered listener and passes null as the type; any
        // other type reaches only that type's listener, and an unregistered type is ignored.
        if (type == null || type == AssetRepository.AssetType.ALL) {
            for (AssetRepository.AssetType t : listeners.keySet()) {
                Listener l = listeners.get(t);
                if (l != null) {
                    l.onDataChange(this, null);
                }
            }
        } else {
            Listener l = listeners.get(type);
            if (l != null) {
                l.onDataChange(this, type);
            }
        }
    }

    public interface Listener {

        public void onDataChange(@Nonnull RepoClient client, @Nonnull AssetRepository.AssetType type);
    }
}
