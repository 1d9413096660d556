/*
 * Helpers that read tenant keys from etcd and turn them into tenant data.
 * getEtcdKeyValueFromClient starts a get as a future and getResponseWithTimeout waits on it. The
 * returned key-values are then split into tenant ids and property names by cutting the key text
 * around the tenants segment and the tenant's system prefix. buildTenantContext collects those
 * names into a property map and refuses a tenant that lacks any completeness key or caller-given
 * mandatory key; isTenantHaveAllMandatoryFields turns that refusal into a boolean. The class holds
 * only constants, so every method is static and none shares mutable state.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.options.GetOption;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the tenant registry's keys: {keyPrefix}.{cellId}.tenants.{tenantId}.system.{property name}
 */
@Slf4j
@UtilityClass
public class TenantRegistryUtils {
    private static final String JPD_URL_KEY = "shared.jpdUrl";
    private static final String MASTER_KEY_KEY = "shared.security.masterKey";
    private static final String JOIN_KEY_KEY = "shared.security.joinKey";
    /**
     * The three keys every tenant must have before a context is built, in addition to any
     * caller-given mandatory keys.
     */
    private static final List<String> TENANT_COMPLETENESS_KEYS = List.of(JPD_URL_KEY, MASTER_KEY_KEY, JOIN_KEY_KEY);
    /**
     * Marker that getTenantIdFromKeyValue cuts after; the tenant id is the next dot-separated
     * segment.
     */
    private static final String TENANTS_SEGMENT = ".tenants.";
    private static final String DEFAULT_KEY_PREFIX = "cells";

    public static CompletableFuture<GetResponse> getEtcdKeyValueFromClient(KV kvClient, String key, boolean isPrefix,
                                                                           boolean keysOnly) {
        // isPrefix matches every key that starts with key, and keysOnly leaves values out of the
        // response. The get is only started here, so the caller decides how long to wait.
        GetOption option = GetOption.builder().isPrefix(isPrefix).withKeysOnly(keysOnly).build();
        return kvClient.get(ByteSequence.from(key, StandardCharsets.UTF_8), option);
    }

    public static GetResponse getResponseWithTimeout(CompletableFuture<GetResponse> response, long timeoutSecs)
            throws InterruptedException, ExecutionException {
        try {
            // A timeout is rethrown as ExecutionException so callers handle a single failure type;
            // InterruptedException passes through unchanged.
            return response.get(timeoutSecs, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new ExecutionException("No response from tenant registry within " + timeoutSecs + " seconds", e);
        }
    }

    public static String getTenantIdFromKeyValue(KeyValue keyValue) {
        String key = keyValue.getKey().toString();
        // Example: cells.c1.tenants.t1.system.shared.jpdUrl gives t1.system.shared.jpdUrl after
        // the marker, then t1 before the next dot. A key without the marker gives an empty string.
        return StringUtils.substringBefore(StringUtils.substringAfter(key, TENANTS_SEGMENT), ".");
    }

    public static Set<String> getTenantIdsFromKeyValue(List<KeyValue> keyValues) {
        // Collected into a set because each tenant owns several keys: t1 with three keys yields
        // one entry.
        return keyValues.stream().map(TenantRegistryUtils::getTenantIdFromKeyValue).collect(Collectors.toSet());
    }

    /**
     * @return the key's property name, e.g. shared.jpdUrl, or the whole key when it is not under the tenant's system keys
     */
    public static String getPropertyName(String keyPrefix, String cellId, String tenantId, KeyValue keyValue) {
        String systemPrefix = MessageFormat.format(TenantRegistryService.BASE_PREFIX_FORMAT, keyPrefix, cellId)
                + tenantId + ".system.";
        // removeStart leaves the key unchanged when it does not begin with the system prefix, so
        // such keys keep their full text as the property name.
        return StringUtils.removeStart(keyValue.getKey().toString(), systemPrefix);
    }

    public static TenantContext buildTenantContext(String keyPrefix, String cellId, String tenantId,
                                                   List<KeyValue> keyValues, Set<String> mandatoryKeys)
            throws MissingMandatoryKeyException {
        Map<String, String> properties = new HashMap<>();
        // Keyed by property name, so a repeated name keeps the value of the later key-value in the
        // list. All properties, including the three core ones, also end up in
        // additionalProperties.
        keyValues.forEach(kv -> properties.put(getPropertyName(keyPrefix, cellId, tenantId, kv), kv.getValue().toString()));
        // Missing keys from both lists are gathered before failing, so one exception names all of
        // them; a key that appears in both lists is reported twice.
        List<String> missingKeys = Stream.concat(TENANT_COMPLETENESS_KEYS.stream(), mandatoryKeys.stream())
                .filter(key -> !properties.containsKey(key))
                .toList();
        if (!missingKeys.isEmpty()) {
            throw new MissingMandatoryKeyException(
                    String.format("Tenant id: %s is missing mandatory keys: %s", tenantId, missingKeys));
        }
        return TenantContext.builder()
                .id(tenantId)
                .jpdUrl(properties.get(JPD_URL_KEY))
                .masterKey(properties.get(MASTER_KEY_KEY))
                .joinKey(properties.get(JOIN_KEY_KEY))
                .additionalProperties(properties)
                .build();
    }

    /**
     * @return the tenant's completeness keys that exist in the registry
     */
    public static List<KeyValue> getMandatoryKeyValuesForTenantId(KV kvClient, String cellId, String tenantId) {
        String sharedPrefix = MessageFormat.format(TenantRegistryService.SYSTEM_SHARED_PREFIX_FORMAT,
                DEFAULT_KEY_PREFIX, cellId, tenantId);
        // Reads under DEFAULT_KEY_PREFIX. join blocks with no time limit and surfaces a failed
        // read as a CompletionException. Only completeness keys pass the filter, so the result has
        // at most three entries even when the tenant has more shared keys.
        return getEtcdKeyValueFromClient(kvClient, sharedPrefix, true, false).join().getKvs().stream()
                .filter(kv -> TENANT_COMPLETENESS_KEYS.contains(getPropertyName(DEFAULT_KEY_PREFIX, cellId, tenantId, kv)))
                .toList();
    }

    public static boolean isTenantHaveAllMandatoryFields(String cellId, String tenantId, List<KeyValue> keyValues) {
        // Passes an empty mandatory set, so only the three completeness keys decide the result; a
        // missing key is logged at info and reported as false instead of being thrown.
        try {
            buildTenantContext(DEFAULT_KEY_PREFIX, cellId, tenantId, keyValues, Set.of());
            return true;
        } catch (MissingMandatoryKeyException e) {
            log.info("In cell id: {}, {}", cellId, e.getMessage());
            return false;
        }
    }
}
