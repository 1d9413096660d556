/*
 * Reports tenants that become complete in a cell. Each newly created key under the cell prefix
 * triggers a check that the key's tenant has all mandatory fields, and only then are the base
 * tenantListeners called with the tenant id. Registration goes through WatcherBase.register, whose
 * first call starts the watch.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;

import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;

import java.util.List;

import org.jfrog.common.ExecutionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for changes in the tenants under specific cell and notifies the added tenants. Capable of multiple listeners
 * for added tenants.
 */
public class TenantAddedWatcher extends WatcherBase {
    private static final Logger log = LoggerFactory.getLogger(TenantAddedWatcher.class);

    public TenantAddedWatcher(String cellId, Watch watchClient, KV kvClient) {
        super(cellId, watchClient, kvClient);
    }

    @Override
    protected WatchOption getWatchOption() {
        // Etcd drops delete events, and each event carries the key's previous version, which
        // notifyKeyChanged uses to spot creations.
        return WatchOption.newBuilder().isPrefix(true).withNoDelete(true).withPrevKV(true).build();
    }

    @Override
    protected void notifyKeyChanged(List<WatchEvent> events) {
        events.forEach(event -> {
            // Updates to keys that already held a value are skipped.
            if (isNewKeyValue(event.getPrevKV())) {
                ExecutionUtils.execute(() -> {
                    String tenantId = TenantRegistryUtils.getTenantIdFromKeyValue(event.getKeyValue());
                    List<KeyValue> keyValues = TenantRegistryUtils.getMandatoryKeyValuesForTenantId(kvClient, cellId, tenantId);
                    // The check runs for every new key, so a tenant whose keys arrive one by one
                    // is reported once its mandatory keys all exist.
                    if (TenantRegistryUtils.isTenantHaveAllMandatoryFields(cellId, tenantId, keyValues)) {
                        log.info("Tenant with id: {}, added to cell id: {}", tenantId, cellId);
                        removedTenants.remove(tenantId);
                        tenantListeners.forEach(l -> l.accept(tenantId));
                    }
                });
            }
        });
    }
}
