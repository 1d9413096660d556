/*
 * Watches the keys under one tenant's certificate prefix in the cell and passes each batch of
 * changes to every registered listener as a map. The first call to register starts the inherited
 * watch. notifyKeyChanged turns each event batch into a map keyed by what follows the prefix.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies about changes in the certificates of a specific tenant under cell. Capable of multiple listeners for certificates
 * changes.
 */
public class CertificateWatcher extends WatcherBase {
    private static final Logger log = LoggerFactory.getLogger(CertificateWatcher.class);
    /**
     * MessageFormat fills in the cell id and then the tenant id, so cell c1 and tenant t1 give
     * cells.c1.tenants.t1.access.keys.
     */
    private static final String CERTIFICATES_PREFIX_FORMAT = "cells.{0}.tenants.{1}.access.keys.";

    protected final List<Consumer<Map<String, String>>> certificateListeners = new ArrayList<>();
    private final String tenantId;

    public CertificateWatcher(String cellId, String tenantId, Watch watchClient, KV kvClient) {
        super(cellId, watchClient, kvClient);
        this.tenantId = tenantId;
    }

    @Override
    protected WatchOption getWatchOption() {
        // No event filter is set, so both puts and deletes under the prefix are delivered.
        return WatchOption.newBuilder().isPrefix(true).build();
    }

    @Override
    protected ByteSequence getPrefixKeyToWatch() {
        return ByteSequence.from(MessageFormat.format(CERTIFICATES_PREFIX_FORMAT, cellId, tenantId), StandardCharsets.UTF_8);
    }

    @Override
    protected void notifyKeyChanged(List<WatchEvent> events) {
        String certificatesPrefix = getPrefixKeyToWatch().toString();
        Map<String, String> certificates = events.stream()
                .map(WatchEvent::getKeyValue)
                .collect(Collectors.toMap(keyValue -> keyValue.getKey().toString().substring(certificatesPrefix.length()),
                keyValue -> keyValue.getValue().toString(), (earlier, later) -> later));
        // Every listener receives the same map instance.
        certificateListeners.forEach(l -> l.accept(certificates));
    }

    @Override
    public void register(Consumer<?> callback) {
        // Only the first registration starts the watch. Later callbacks are just added to the
        // list.
        if (certificateListeners.isEmpty()) {
            log.debug("Setting up key changes watch for cell id: {}", cellId);
            watch();
        }
        // This is an unchecked cast, so callers must pass a consumer of a String-to-String map.
        certificateListeners.add((Consumer<Map<String, String>>) callback);
    }
}
