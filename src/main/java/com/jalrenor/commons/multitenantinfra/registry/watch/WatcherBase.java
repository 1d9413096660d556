/*
 * Holds the etcd clients and cell id, subscribes one etcd watch on the cell's key prefix, and
 * hands each non-empty event batch to the subclass's notifyKeyChanged. Subclasses choose the watch
 * filters through getWatchOption.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import com.google.common.collect.Sets;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;
import io.etcd.jetcd.watch.WatchResponse;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WatcherBase {
    private static final Logger log = LoggerFactory.getLogger(WatcherBase.class);
    protected final List<Consumer<String>> tenantListeners = new ArrayList<>();
    /**
     * Concurrent set of tenant ids marked removed; TenantAddedWatcher clears an id when that
     * tenant is added again.
     */
    protected final Set<String> removedTenants = Sets.newConcurrentHashSet();
    protected String cellId;
    protected Watch watchClient;
    protected KV kvClient;

    protected abstract WatchOption getWatchOption();

    protected abstract void notifyKeyChanged(List<WatchEvent> events);

    protected void watch() {
        watchClient.watch(getPrefixKeyToWatch(), getWatchOption(), (WatchResponse response) -> {
            List<WatchEvent> events = response.getEvents();
            log.debug("Found changes for cell id: {}, events: {}", cellId, events);
            // Empty batches are skipped, so notifyKeyChanged always gets at least one event.
            if (!events.isEmpty()) {
                notifyKeyChanged(events);
            }
        });
    }

    protected ByteSequence getPrefixKeyToWatch() {
        // For cell id eu1 the prefix is cells.eu1., whose trailing dot keeps keys of cell eu10
        // out.
        return ByteSequence.from(MessageFormat.format("cells.{0}.", cellId), StandardCharsets.UTF_8);
    }

    public void register(Consumer<?> callback) {
        if (tenantListeners.isEmpty()) {
            log.debug("Setting up tenant watch for cell id: {}", cellId);
            watch();
        }
        // The cast is unchecked, so a callback not taking a String fails only when invoked.
        tenantListeners.add((Consumer<String>) callback);
    }


    protected boolean isNewKeyValue(KeyValue keyValue) {
        // A missing previous version or an empty previous value counts as a newly created key.
        return keyValue == null || keyValue.getValue().isEmpty();
    }


    public WatcherBase(final String cellId, final Watch watchClient, final KV kvClient) {
        this.cellId = cellId;
        this.watchClient = watchClient;
        this.kvClient = kvClient;
    }
}
