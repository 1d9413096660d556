/*
 * Turns etcd watch events for one cell into calls to registered listeners. Three watchers report
 * added tenants, deleted tenants and changed keys, and startWatch hooks them to onTenantAdded, a
 * direct DELETED notification and onCellKeysChanged. Listeners are kept per event type and sorted
 * by ascending priority. Each listener carries its own key set: for ADDED these are extra
 * mandatory keys the tenant must have, and for CHANGED they are property-name prefixes that filter
 * events. Registration can happen at any time, and a listener only sees events notified after it
 * joins the list.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import com.google.common.collect.Sets;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;

import io.etcd.jetcd.Client;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.watch.WatchEvent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.ExecutionUtils;

/**
 * Watches the tenant keys of the configured cell through {@link TenantAddedWatcher}, {@link TenantDeletedWatcher}
 * and {@link CellKeyWatcher}, and notifies the registered listeners in ascending priority.
 */
@Slf4j
public class TenantRegistryKeysWatcher {
    private final MultiTenantConfiguration multiTenantConfiguration;
    private final Client etcdClient;
    private final String serviceName;
    /**
     * Called for every changed key, with that key's tenant id, before CHANGED listeners are handed
     * the event.
     */
    private final Consumer<String> onTenantKeysChanged;
    /**
     * Keys that every ADDED listener requires, on top of its own keys, before it is notified.
     */
    private final Set<String> mandatoryKeysForContext;
    private final TenantAddedWatcher tenantAddedWatcher;
    private final TenantDeletedWatcher tenantDeletedWatcher;
    private final CellKeyWatcher cellKeyWatcher;
    /**
     * The constructor fills in one CopyOnWriteArrayList per type, so notify iterates a snapshot
     * while registrations add to the list.
     */
    private final Map<ListenerType, List<Listener>> listeners = new EnumMap<>(ListenerType.class);

    public TenantRegistryKeysWatcher(MultiTenantConfiguration multiTenantConfiguration, Client etcdClient,
                                     String serviceName, Consumer<String> onTenantKeysChanged,
                                     Set<String> mandatoryKeysForContext) {
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.etcdClient = etcdClient;
        this.serviceName = serviceName;
        this.onTenantKeysChanged = onTenantKeysChanged;
        this.mandatoryKeysForContext = mandatoryKeysForContext;
        String cellId = multiTenantConfiguration.getCellId();
        tenantAddedWatcher = new TenantAddedWatcher(cellId, etcdClient.getWatchClient(), etcdClient.getKVClient());
        tenantDeletedWatcher = new TenantDeletedWatcher(cellId, etcdClient.getWatchClient(), etcdClient.getKVClient());
        cellKeyWatcher = new CellKeyWatcher(cellId, etcdClient.getWatchClient(), etcdClient.getKVClient());
        for (ListenerType type : ListenerType.values()) {
            listeners.put(type, new CopyOnWriteArrayList<>());
        }
    }

    public void startWatch() {
        // The casts give each lambda a definite Consumer type for register. DELETED listeners are
        // all notified, with no key check.
        tenantAddedWatcher.register((Consumer<String>) this::onTenantAdded);
        tenantDeletedWatcher.register((Consumer<String>) tenantId -> notify(ListenerType.DELETED, tenantId, l -> true));
        cellKeyWatcher.register((Consumer<List<WatchEvent>>) this::onCellKeysChanged);
    }

    /**
     * additionalMandatoryKeys may be null; Listener turns it into an empty set, which leaves only
     * the global mandatory keys.
     */
    public void registerForTenantAdded(String name, Consumer<String> callback, Set<String> additionalMandatoryKeys,
                                       int priority) {
        register(ListenerType.ADDED, new Listener(name, callback, additionalMandatoryKeys, priority));
    }

    /**
     * keysPrefixToNotify holds property-name prefixes; an empty or null set notifies on every
     * changed key of the cell.
     */
    public void registerForTenantChanged(String name, Consumer<String> callback, Set<String> keysPrefixToNotify,
                                         int priority) {
        register(ListenerType.CHANGED, new Listener(name, callback, keysPrefixToNotify, priority));
    }

    public void registerForTenantDeleted(String name, Consumer<String> callback, int priority) {
        register(ListenerType.DELETED, new Listener(name, callback, null, priority));
    }

    public Map<ListenerType, Map<String, Long>> getListenerMetrics() {
        Map<ListenerType, Map<String, Long>> metrics = new EnumMap<>(ListenerType.class);
        // Long::sum merges listeners that share a name: two db listeners with 2 and 3 calls report
        // db=5.
        listeners.forEach((type, typeListeners) -> metrics.put(type, typeListeners.stream()
                .collect(Collectors.toMap(Listener::name, l -> l.calls().get(), Long::sum))));
        return metrics;
    }

    private void register(ListenerType type, Listener listener) {
        List<Listener> typeListeners = listeners.get(type);
        // Locking the list stops the add and sort of two concurrent registrations from
        // interleaving. The sort is stable, so listeners with equal priority keep their
        // registration order, and a lower value runs first.
        synchronized (typeListeners) {
            typeListeners.add(listener);
            typeListeners.sort(Comparator.comparingInt(Listener::priority));
        }
    }

    private void notify(ListenerType type, String tenantId, Predicate<Listener> shouldNotify) {
        // Callbacks run on the calling thread in list order. The count is raised before the
        // callback, so a call that throws still counts; the exception leaves the loop, so later
        // listeners miss this event.
        for (Listener listener : listeners.get(type)) {
            if (shouldNotify.test(listener)) {
                log.debug("Notify {} listener {} of tenant id: {}", type, listener.name(), tenantId);
                listener.calls().incrementAndGet();
                listener.callback().accept(tenantId);
            }
        }
    }

    private void onTenantAdded(String tenantId) {
        // each watcher keeps its own removedTenants: a re-added tenant must be reported again when deleted
        tenantDeletedWatcher.removedTenants.remove(tenantId);
        // Reads the tenant's shared keys and this service's own keys, each within the configured
        // request timeout. One argument list serves both formats because MessageFormat ignores
        // arguments that a format does not reference.
        String keyPrefix = multiTenantConfiguration.getKeyPrefix();
        String cellId = multiTenantConfiguration.getCellId();
        long timeoutSecs = multiTenantConfiguration.getTenantRegistryClientConfiguration().getRequestTimeoutSecs();
        List<KeyValue> keyValues = new ArrayList<>();
        try {
            for (String format : List.of(TenantRegistryService.SYSTEM_SHARED_PREFIX_FORMAT,
                    TenantRegistryService.SYSTEM_SERVICE_PREFIX_FORMAT)) {
                String prefix = MessageFormat.format(format, keyPrefix, cellId, tenantId, serviceName);
                keyValues.addAll(TenantRegistryUtils.getResponseWithTimeout(TenantRegistryUtils.getEtcdKeyValueFromClient(
                        etcdClient.getKVClient(), prefix, true, false), timeoutSecs).getKvs());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and notifies nobody, which is also what happens after a
            // failed or timed-out read below.
            Thread.currentThread().interrupt();
            return;
        } catch (ExecutionException e) {
            log.warn("Failed to read the keys of added tenant id: {}", tenantId, e);
            return;
        }
        // Each listener gets its own check: a context must build from the global mandatory keys
        // plus that listener's keys. Example: a listener that needs router.db is skipped while
        // only the three core keys exist, and the other listeners are still notified.
        notify(ListenerType.ADDED, tenantId, listener -> {
            try {
                TenantRegistryUtils.buildTenantContext(keyPrefix, cellId, tenantId, keyValues,
                        Sets.union(mandatoryKeysForContext, listener.keys()));
                return true;
            } catch (MissingMandatoryKeyException e) {
                log.debug("Not notifying {} yet: {}", listener.name(), e.getMessage());
                return false;
            }
        });
    }

    private void onCellKeysChanged(List<WatchEvent> events) {
        String keyPrefix = multiTenantConfiguration.getKeyPrefix();
        String cellId = multiTenantConfiguration.getCellId();
        for (WatchEvent event : events) {
            String tenantId = TenantRegistryUtils.getTenantIdFromKeyValue(event.getKeyValue());
            onTenantKeysChanged.accept(tenantId);
            // For a key outside this tenant's system prefix, the full key text is matched instead.
            String propertyName = TenantRegistryUtils.getPropertyName(keyPrefix, cellId, tenantId, event.getKeyValue());
            // A listener with no keys matches every change; otherwise one of its prefixes must
            // start the property name. Example: router. matches router.db, but shared.other does
            // not.
            ExecutionUtils.execute(() -> notify(ListenerType.CHANGED, tenantId, listener -> listener.keys().isEmpty()
                    || listener.keys().stream().anyMatch(propertyName::startsWith)));
        }
    }

    /**
     * calls counts notifications for getListenerMetrics, and every copy of the record shares the
     * same counter.
     */
    private record Listener(String name, Consumer<String> callback, Set<String> keys, int priority, AtomicLong calls) {
        Listener(String name, Consumer<String> callback, Set<String> keys, int priority) {
            // Null keys become an empty set so the ADDED and CHANGED predicates can call keys()
            // without a null check; calls starts at zero.
            this(name, callback, keys != null ? keys : Set.of(), priority, new AtomicLong());
        }
    }
}
