/*
 * Connects to an etcd tenant registry when the multi-tenant flag is on and turns its keys into
 * TenantContext objects for each tenant. The constructor builds the etcd client, an HTTP client, a
 * Guava loading cache keyed by tenant id and a key watcher, then starts the watch; when the flag
 * is off these four fields stay null. A cache miss in getTenantContext runs
 * buildTenantContextForId, which reads the tenant's shared prefix and this service's prefix and
 * merges them. getAllTenantContexts lists tenant ids from a prefix scan, builds every context
 * eagerly and loads them into the same cache. The listener registration methods forward to the
 * watcher, and isReady probes the registry endpoints over HTTP.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.TenantRegistryClientConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;
import com.jalrenor.commons.multitenantinfra.registry.watch.TenantRegistryKeysWatcher;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.ClientBuilder;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.grpc.netty.GrpcSslContexts;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jfrog.common.ArgUtils;
import org.jfrog.common.ExecutionUtils;
import org.jfrog.common.Solver;
import org.slf4j.MDC;

/**
 * Multi tenant services that wraps the enable multi tenant flag.
 * This service holds a etcd client.
 * When enabled, it starts to watch the tenant registry and get any trigger for tenant changes.
 */
@Slf4j
public class TenantRegistryService {
    /**
     * Tenant format. Params: multiTenant.keyPrefix, cellId, tenantIds
     */
    public static final String SYSTEM_SHARED_PREFIX_FORMAT = "{0}.{1}.tenants.{2}.system.shared.";

    /**
     * Tenant format. Params: multiTenant.keyPrefix, cellId, tenantIds, service
     */
    public static final String SYSTEM_SERVICE_PREFIX_FORMAT = "{0}.{1}.tenants.{2}.system.{3}";

    /**
     * Tenant format. Params: multiTenant.keyPrefix, cellId
     */
    public static final String BASE_PREFIX_FORMAT = "{0}.{1}.tenants.";
    /**
     * Raised by ArgUtils when the etcd or HTTP client is null, which only happens when the
     * constructor ran with multi-tenancy disabled.
     */
    private static final String CLIENT_NOT_INITIALIZED_ERROR =
            "Multi tenant must be enabled in order to init client.";
    private static final String MULTI_TENANT_DISABLED_ERROR = "Multi tenant must be enabled";

    /**
     * Priority handed to the watcher by the three register overloads that take no explicit
     * priority.
     */
    public static final int DEFAULT_LISTENER_PRIORITY = 100;

    public static final int DB_MIGRATION_PRIORITY = 10;

    private final MultiTenantConfiguration multiTenantConfiguration;

    /**
     * Null when multi-tenancy is disabled; every etcd read checks it with ArgUtils first.
     */
    private final Client etcdClient;

    /**
     * Null when disabled, which is why each register method tests it before delegating.
     */
    private final TenantRegistryKeysWatcher keyWatcher;

    /**
     * Used only by isReady to build the per-endpoint health checks.
     */
    private final HttpClient httpClient;

    /**
     * Never null: an absent argument becomes an empty set. The same set goes to the watcher and to
     * every buildTenantContext call, so both apply the same rule for which keys a context must
     * contain.
     */
    private final Set<String> mandatoryKeysForContext;

    private final String serviceName;

    /**
     * TenantId -> TenantContext mapping.
     */
    private final LoadingCache<String, TenantContext> tenantContextCache;

    /**
     * Delegates to the main constructor with a minimal Apache HttpClient as the supplier.
     */
    public TenantRegistryService(
            MultiTenantConfiguration multiTenantConfiguration,
            String serviceName,
            Set<String> additionalMandatoryKeysForContext
    ) throws TenantRegistryException {
        this(multiTenantConfiguration, HttpClients::createMinimal,
             serviceName, additionalMandatoryKeysForContext);
    }

    /**
     * Order matters when enabled: the client and cache must exist before the watcher is built,
     * because the watcher receives the etcd client and the cache's invalidate method.
     */
    public TenantRegistryService(
            MultiTenantConfiguration multiTenantConfiguration,
            Supplier<HttpClient> httpClientSupplier,
            String serviceName,
            Set<String> additionalMandatoryKeysForContext
    ) throws TenantRegistryException {
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.serviceName = serviceName;
        // Normalises null to an empty immutable set so later code can pass it on without null
        // checks.
        this.mandatoryKeysForContext = additionalMandatoryKeysForContext != null ? additionalMandatoryKeysForContext : Set.of();
        if (multiTenantConfiguration.getEnabled()) {
            try {
                // Only SSL setup failures are caught here and rethrown as TenantRegistryException.
                // Other errors from building the client propagate unchanged.
                this.etcdClient = getClient(multiTenantConfiguration);
            } catch (SSLException e) {
                throw new TenantRegistryException("Failed to create etcd client ", e);
            }
            // The supplier is called only on the enabled path, so a disabled service never creates
            // an HTTP client.
            this.httpClient = httpClientSupplier.get();
            // Entries expire ten minutes after their last read or write. Statistics are recorded
            // so that getTenantContextCacheStats has data to return.
            this.tenantContextCache = CacheBuilder.newBuilder()
                    .expireAfterAccess(Duration.ofMinutes(10))
                    .recordStats()
                    .build(
                            new CacheLoader<>() {
                                @Override
                                public @NonNull TenantContext load(@NonNull String tenantId) throws TenantRegistryException {
                                    // Runs on a cache miss for tenantId using the configured
                                    // prefix and cell. Guava wraps a checked exception thrown here
                                    // in ExecutionException, which getTenantContext unwraps.
                                    return buildTenantContextForId(
                                                multiTenantConfiguration.getKeyPrefix(),
                                                multiTenantConfiguration.getCellId(),
                                                tenantId
                                    );
                                }
                            }
                    );

            // Gets the cache's invalidate method as its callback, so the watcher can evict a
            // single tenant's entry and force the next getTenantContext call to reload it from
            // etcd.
            keyWatcher = new TenantRegistryKeysWatcher(
                    multiTenantConfiguration,
                    etcdClient,
                    serviceName,
                    tenantContextCache::invalidate,
                    mandatoryKeysForContext
            );
            // The watch starts inside the constructor, so registry events can reach the watcher
            // before any listener is registered.
            keyWatcher.startWatch();
        } else {
            // Disabled mode: the methods that need these fields either skip their work (register*)
            // or fail through ArgUtils.requireNonNull.
            this.etcdClient = null;
            this.keyWatcher = null;
            this.httpClient = null;
            this.tenantContextCache = null;
        }
    }

    public boolean isReady() {
        // With multi-tenancy off there is no registry to depend on, so the service always reports
        // ready.
        if (!multiTenantConfiguration.getEnabled()) return true;
        ArgUtils.requireNonNull(httpClient, CLIENT_NOT_INITIALIZED_ERROR);
        TenantRegistryClientConfiguration config = multiTenantConfiguration.getTenantRegistryClientConfiguration();
        // An empty endpoint list cannot be probed, so it counts as not ready instead of ending in
        // an empty solver run.
        if (config.getEndpoints().isEmpty()) {
            log.warn("No tenant registry endpoints in configuration");
            return false;
        }
        long timeoutSecs = config.getRequestTimeoutSecs();
        // Builds one health check per configured endpoint. Each check carries the dial timeout,
        // the request timeout and the current trace id from the logging MDC.
        List<HealthCheckCallable> callables = config.getEndpoints().stream().map(
                e -> new HealthCheckCallable(httpClient, config.getDialTimeoutSecs(), timeoutSecs, e, MDC.get("uber-trace-id"))
        ).toList();
        Solver solver = ExecutionUtils.newSolver();
        // The solver gets three times the request timeout as its budget, for example 5 s becomes
        // 15 s. Readiness means it produced a result from some endpoint within that time.
        Optional<Object> firstSuccessfulEndpoint = solver.solve(callables, Duration.ofSeconds(3 * timeoutSecs));
        return firstSuccessfulEndpoint.isPresent();
    }

    /**
     * Reads only keys under "<prefix>.<cell>.tenants.", for example "mt.c1.tenants.", and derives
     * the distinct tenant ids from those key names.
     */
    public Set<String> getAllTenantIds() throws TenantRegistryException {
        String keyPrefix = multiTenantConfiguration.getKeyPrefix();
        String cellId = multiTenantConfiguration.getCellId();
        long reqTimeoutSecs = multiTenantConfiguration.getTenantRegistryClientConfiguration().getRequestTimeoutSecs();

        log.debug("Get all tenant ids for cell: {}", cellId);
        try {
            ArgUtils.requireNonNull(etcdClient, CLIENT_NOT_INITIALIZED_ERROR);
            // The second flag here differs from the context reads below, which pass false; this
            // response is used only for its key names.
            CompletableFuture<GetResponse> keysOnlyResponse = TenantRegistryUtils.getEtcdKeyValueFromClient(
                    etcdClient.getKVClient(),
                    MessageFormat.format(BASE_PREFIX_FORMAT, keyPrefix, cellId),
                    true,
                    true
            );
            // Blocks for at most the configured request timeout on the etcd future.
            GetResponse getResponse = TenantRegistryUtils.getResponseWithTimeout(keysOnlyResponse, reqTimeoutSecs);
            List<KeyValue> keysOnlyNoValue = getResponse.getKvs();
            Set<String> tenantIds = TenantRegistryUtils.getTenantIdsFromKeyValue(keysOnlyNoValue);
            log.debug("For tenant cell: {}, found tenantIds: {}", cellId, tenantIds);
            return tenantIds;
        } catch (InterruptedException e) {
            log.warn("Interrupted while getting response from tenant registry", e);
            Thread.currentThread().interrupt();
            return Collections.emptySet();
        } catch (ExecutionException e) {
            // Any other failure of the etcd request is rethrown as a registry exception.
            throw new TenantRegistryException(e);
        }
    }

    /**
     * Served from the cache when present; otherwise loaded through the CacheLoader and stored for
     * later calls.
     */
    public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        try {
            // With multi-tenancy disabled the cache is null, so this fails instead of reaching
            // etcd.
            ArgUtils.requireNonNull(tenantContextCache, MULTI_TENANT_DISABLED_ERROR);
            return this.tenantContextCache.get(tenantId);
        } catch (ExecutionException e) {
            // Rethrows the loader's own exception as the cause, not Guava's wrapper.
            throw new TenantRegistryException(e.getCause());
        }
    }

    /**
     * Makes one keys-only scan plus two reads per tenant, so the cost grows with the number of
     * tenants in the cell.
     */
    public Map<String, TenantContext> getAllTenantContexts() throws TenantRegistryException {
        String keyPrefix = multiTenantConfiguration.getKeyPrefix();
        String cellId = multiTenantConfiguration.getCellId();
        long reqTimeoutSecs = multiTenantConfiguration.getTenantRegistryClientConfiguration().getRequestTimeoutSecs();

        log.info("Getting all tenants under cellId [{}]", cellId);

        Map<String, TenantContext> tenantContextMap = new HashMap<>();
        for (String tenantId : getAllTenantIds()) {
            List<KeyValue> keyVals;
            try {
                ArgUtils.requireNonNull(etcdClient, CLIENT_NOT_INITIALIZED_ERROR);
                // Both futures are created before either is awaited, so the shared-key and
                // service-key requests can run at the same time.
                CompletableFuture<GetResponse> sharedKeyValRes =
                        TenantRegistryUtils.getEtcdKeyValueFromClient(
                                etcdClient.getKVClient(),
                                MessageFormat.format(
                                        SYSTEM_SHARED_PREFIX_FORMAT,
                                        keyPrefix,
                                        cellId,
                                        tenantId
                                ),
                                true,
                                false
                        );

                CompletableFuture<GetResponse> serviceKeyValRes =
                        TenantRegistryUtils.getEtcdKeyValueFromClient(
                                etcdClient.getKVClient(),
                                MessageFormat.format(
                                        SYSTEM_SERVICE_PREFIX_FORMAT,
                                        keyPrefix,
                                        cellId,
                                        tenantId,
                                        serviceName
                                ),
                                true,
                                false
                        );

                // Each wait has its own timeout, so one tenant can take up to twice the request
                // timeout.
                GetResponse sharedRes = TenantRegistryUtils.getResponseWithTimeout(sharedKeyValRes, reqTimeoutSecs);
                GetResponse serviceRes = TenantRegistryUtils.getResponseWithTimeout(serviceKeyValRes, reqTimeoutSecs);

                keyVals = sharedRes.getKvs();
                // Shared keys come first and the service-specific keys are appended after them in
                // one list.
                keyVals.addAll(serviceRes.getKvs());
            } catch (InterruptedException e) {
                log.warn("Interrupted while building tenant context for tenantid {}", tenantId, e);
                Thread.currentThread().interrupt();
                // An interrupted tenant is left out of the result and the loop goes on with the
                // next id.
                continue;
            } catch (ExecutionException e) {
                // Unlike interruption, an etcd failure for a single tenant aborts the whole call.
                throw new TenantRegistryException(e);
            }

            try {
                TenantContext tenantContext = TenantRegistryUtils.buildTenantContext(
                        keyPrefix,
                        cellId,
                        tenantId,
                        keyVals,
                        mandatoryKeysForContext
                );
                // Only tenants whose context builds without error reach the returned map and the
                // cache.
                tenantContextMap.put(tenantId, tenantContext);
            } catch (MissingMandatoryKeyException e) {
                // A tenant missing a mandatory key is logged and skipped, so the result can hold
                // fewer entries than getAllTenantIds returned.
                log.info("Ignoring tenant {} because of missing mandatory keys", tenantId);
            }
        }
        // Assigns the mappings to the cache
        tenantContextCache.putAll(tenantContextMap);
        // Every entry returned here was also written to the cache just above, so later
        // getTenantContext calls for these tenants skip etcd until the entries expire.
        return tenantContextMap;
    }

    /**
     * Registers the listener under the provided name.
     * Extra mandatory keys required for a tenant context.
     * Listener will be called on priority DEFAULT_LISTENER_PRIORITY
     */
    public void registerForTenantAdded(
        final @NonNull String name,
            final @NonNull Consumer<String> callback,
            final Set<String> additionalMandatoryKeys) {
        // Same registration at the default priority.
        registerForTenantAdded(name, callback, additionalMandatoryKeys, DEFAULT_LISTENER_PRIORITY);
    }

    public void registerForTenantChanged(
        final @NonNull String name,
        final @NonNull Consumer<String> callback,
        final Set<String> keysPrefixToNotify) {
        // Same registration at the default priority. keysPrefixToNotify is passed to the watcher
        // unchanged.
        registerForTenantChanged(name, callback, keysPrefixToNotify, DEFAULT_LISTENER_PRIORITY);
    }

    public void registerForTenantDeleted(final @NonNull String name, final @NonNull Consumer<String> callback) {
        // Same registration at the default priority.
        registerForTenantDeleted(name, callback, DEFAULT_LISTENER_PRIORITY);
    }

    public void registerForTenantAdded(
            final @NonNull String name,
            final @NonNull Consumer<String> callback,
            final Set<String> additionalMandatoryKeys,
            final int priority
    ) {
        // When disabled there is no watcher, so the registration is silently dropped.
        if (keyWatcher != null) {
            keyWatcher.registerForTenantAdded(name, callback, additionalMandatoryKeys, priority);
        }
    }

    public void registerForTenantChanged(
            final @NonNull String name,
            final @NonNull Consumer<String> callback,
            final Set<String> keysPrefixToNotify,
            final int priority
    ) {
        // Silently ignored when multi-tenancy is disabled.
        if (keyWatcher != null) {
            keyWatcher.registerForTenantChanged(name, callback, keysPrefixToNotify, priority);
        }
    }

    public void registerForTenantDeleted(
            final @NonNull String name, final @NonNull Consumer<String> callback, final int priority
    ) {
        // Silently ignored when multi-tenancy is disabled.
        if (keyWatcher != null) {
            keyWatcher.registerForTenantDeleted(name, callback, priority);
        }
    }

    public Map<ListenerType, Map<String, Long>> getWatchListenerMetrics() {
        // Returns the counters kept by the watcher, grouped by listener type and then by listener
        // name.
        return keyWatcher.getListenerMetrics();
    }

    public CacheStats getTenantContextCacheStats() {
        ArgUtils.requireNonNull(tenantContextCache, MULTI_TENANT_DISABLED_ERROR);
        // Hit, miss, load and eviction counts, available because the cache was built with
        // recordStats.
        return this.tenantContextCache.stats();
    }

    /**
     * The cache loader. For keyPrefix "mt", cell "c1", tenant "t1" and service "svc" it reads the
     * prefixes "mt.c1.tenants.t1.system.shared." and "mt.c1.tenants.t1.system.svc".
     */
    private TenantContext buildTenantContextForId(String keyPrefix, String cellId, String tenantId)
            throws TenantRegistryException {
        log.debug("Build tenant context for tenant cell: {}, tenant id: {}", cellId, tenantId);
        ArgUtils.requireNonNull(etcdClient, CLIENT_NOT_INITIALIZED_ERROR);
        long reqTimeoutSecs = multiTenantConfiguration.getTenantRegistryClientConfiguration().getRequestTimeoutSecs();
        // Both requests are started before either is awaited.
        CompletableFuture<GetResponse> sharedKeyValRes =
                TenantRegistryUtils.getEtcdKeyValueFromClient(
                        etcdClient.getKVClient(),
                        MessageFormat.format(
                                SYSTEM_SHARED_PREFIX_FORMAT,
                                keyPrefix,
                                cellId,
                                tenantId
                        ),
                        true,
                        false
                );

        CompletableFuture<GetResponse> serviceKeyValRes =
                TenantRegistryUtils.getEtcdKeyValueFromClient(
                        etcdClient.getKVClient(),
                        MessageFormat.format(
                                SYSTEM_SERVICE_PREFIX_FORMAT,
                                keyPrefix,
                                cellId,
                                tenantId,
                                serviceName
                        ),
                        true,
                        false
                );
        try {
            GetResponse sharedResponse =
                    TenantRegistryUtils.getResponseWithTimeout(sharedKeyValRes, reqTimeoutSecs);
            GetResponse serviceResponse =
                    TenantRegistryUtils.getResponseWithTimeout(serviceKeyValRes, reqTimeoutSecs);

            List<KeyValue> kvs = sharedResponse.getKvs();
            // Appends the service-specific keys after the shared ones, in the same order that
            // getAllTenantContexts uses.
            kvs.addAll(serviceResponse.getKvs());

            // Throws MissingMandatoryKeyException when a required key is absent. That exception is
            // not caught here, unlike in getAllTenantContexts.
            return TenantRegistryUtils.buildTenantContext(
                    keyPrefix,
                    cellId,
                    tenantId,
                    kvs,
                    mandatoryKeysForContext
            );
        } catch (InterruptedException e) {
            // Restores the interrupt flag and then fails the load, so the cache stores no entry
            // for this tenant.
            log.warn("Interrupted while building TenantContext for tenantid {}", tenantId, e);
            Thread.currentThread().interrupt();
            throw new TenantRegistryException(
                    String.format("Tenant id: %s failed to retrieve keys from registry due to interruption", tenantId)
            );
        } catch (ExecutionException e) {
            throw new TenantRegistryException(e);
        }
    }

    /**
     * Builds the etcd client from the registry client settings. Settings given in seconds are
     * converted to Duration objects.
     */
    private Client getClient(MultiTenantConfiguration multiTenantConfiguration) throws SSLException {
        TenantRegistryClientConfiguration tenantRegistryClientConfiguration =
                multiTenantConfiguration.getTenantRegistryClientConfiguration();
        String username = tenantRegistryClientConfiguration.getUsername();
        String password = tenantRegistryClientConfiguration.getPassword();

        // The namespace string is converted with getBytes() in the platform default charset, and
        // the endpoints are handed over as an array.
        ClientBuilder clientBuilder = Client.builder()
                .endpoints(tenantRegistryClientConfiguration.getEndpoints().toArray(new String[0]))
                .namespace(ByteSequence.from(tenantRegistryClientConfiguration.getNamespace().getBytes()))
                .waitForReady(tenantRegistryClientConfiguration.getWaitForReady())
                .retryMaxDuration(Duration.ofSeconds(tenantRegistryClientConfiguration.getRetryMaxDuration()))
                .connectTimeout(Duration.ofSeconds(tenantRegistryClientConfiguration.getDialTimeoutSecs()))
                .keepaliveTime(Duration.ofSeconds(tenantRegistryClientConfiguration.getKeepaliveTime()))
                .maxInboundMessageSize(tenantRegistryClientConfiguration.getMaxInboundMessageSize())
                .keepaliveTimeout(Duration.ofSeconds(tenantRegistryClientConfiguration.getKeepaliveTimeout()));
        // Credentials are attached only when both username and password are non-blank. If either
        // is blank, the client connects without authentication.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            clientBuilder
                    .user(ByteSequence.from(username.getBytes()))
                    .password(ByteSequence.from(password.getBytes()));
        }
        // With SSL required, the client trusts the configured CA certificate file and presents the
        // client certificate and key files, which gives mutual TLS.
        if (tenantRegistryClientConfiguration.getRequireSslContext()) {
            log.info("Connect to tenant registry using ssl context");
            SslContextBuilder sslContextForClientBuilder = GrpcSslContexts.forClient()
                    .trustManager(new File(tenantRegistryClientConfiguration.getCaCert()))
                    .keyManager(new File(tenantRegistryClientConfiguration.getClientCert()),
                            new File(tenantRegistryClientConfiguration.getClientCertKey()))
                    .sessionTimeout(2000);
            // Building the SSL context can throw SSLException, which the constructor wraps in
            // TenantRegistryException.
            clientBuilder.sslContext(sslContextForClientBuilder.build());
        }
        return clientBuilder.build();
    }
}
