/*
 * Forwards every raw event batch under a cell's key prefix to its own listener list, bypassing the
 * base tenant listeners. The first register call opens the watch via WatcherBase.watch, which then
 * calls notifyKeyChanged for each non-empty batch.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import io.etcd.jetcd.KV;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies about changes in a key under a cell id.
 * Capable of multiple listeners for key changes.
 */
public class CellKeyWatcher extends WatcherBase {
    private static final Logger log = LoggerFactory.getLogger(CellKeyWatcher.class);

    private final List<Consumer<List<WatchEvent>>> cellKeyChangesListeners = new ArrayList<>();

    public CellKeyWatcher(String cellId, Watch watchClient, KV kvClient) {
        super(cellId, watchClient, kvClient);
    }

    @Override
    protected WatchOption getWatchOption() {
        // Prefix only, with no filters, so both puts and deletes reach listeners.
        return WatchOption.newBuilder().isPrefix(true).build();
    }

    @Override
    protected void notifyKeyChanged(List<WatchEvent> events) {
        cellKeyChangesListeners.forEach(l -> l.accept(events));
    }

    @Override
    public void register(Consumer<?> callback) {
        // Only the first listener starts the watch; later ones share it.
        if (cellKeyChangesListeners.isEmpty()) {
            log.debug("Setting up key changes watch for cell id: {}", cellId);
            watch();
        }
        cellKeyChangesListeners.add((Consumer<List<WatchEvent>>) callback);
    }
}
