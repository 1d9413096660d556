/*
 * Runs TenantRegistryService and CertificateWatcher against a real etcd process, which needs the
 * etcd binary on the PATH. It is started once for the class on two free loopback ports, with its
 * data and log in a temporary directory. Each test works in its own cell id, so keys written by
 * one test do not appear in another's listings or watches. Helpers write keys in the
 * cells.{cell}.tenants.{tenant}.system.{name} layout, build a service from plain settings, and
 * poll for watch-driven effects, since notifications arrive asynchronously.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.google.common.cache.CacheStats;
import com.google.protobuf.ByteString;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.watch.CertificateWatcher;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;
import com.jalrenor.sysconf.SysConfig;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.api.Event;
import io.etcd.jetcd.api.KeyValue;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchResponse;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

/**
 * The tenant registry jobs against a real etcd, started on free loopback ports for these tests.
 */
class TenantRegistryServiceTest {
    private static final String SERVICE = "router";
    /**
     * Static, so JUnit creates one directory that etcd keeps for the whole class.
     */
    @TempDir
    static Path dataDir;
    private static Process etcd;
    private static String endpoint;
    private static Client client;

    @BeforeAll
    static void startEtcd() throws Exception {
        // Client and peer URLs each get their own free port, and the single-member cluster names
        // itself default.
        endpoint = "http://127.0.0.1:" + freePort();
        String peer = "http://127.0.0.1:" + freePort();
        ProcessBuilder builder = new ProcessBuilder("etcd", "--data-dir", dataDir.resolve("data").toString(),
                "--listen-client-urls", endpoint, "--advertise-client-urls", endpoint,
                "--listen-peer-urls", peer, "--initial-advertise-peer-urls", peer, "--initial-cluster", "default=" + peer)
                .redirectErrorStream(true).redirectOutput(dataDir.resolve("etcd.log").toFile());
        // etcd refuses to start on an unsupported architecture such as arm64 unless this variable
        // names it; on other architectures it is ignored.
        builder.environment().put("ETCD_UNSUPPORTED_ARCH", "arm64");
        etcd = builder.start();
        client = Client.builder().endpoints(endpoint).build();
        // This first write must finish within 30 seconds, so tests start only once etcd accepts
        // requests.
        put("ready", "yes");
    }

    @AfterAll
    static void stopEtcd() throws Exception {
        // Closes the client before stopping etcd, then waits up to 30 seconds for the process to
        // exit.
        client.close();
        etcd.destroy();
        etcd.waitFor(30, TimeUnit.SECONDS);
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port, which is released on close so etcd can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static ByteSequence bytes(String text) {
        return ByteSequence.from(text, StandardCharsets.UTF_8);
    }

    private static void put(String key, String value) throws Exception {
        client.getKVClient().put(bytes(key), bytes(value)).get(30, TimeUnit.SECONDS);
    }

    private static void delete(String key) throws Exception {
        client.getKVClient().delete(bytes(key)).get(30, TimeUnit.SECONDS);
    }

    private static String systemKey(String cellId, String tenantId, String name) {
        // Uses the default cells prefix, which the settings below leave unchanged.
        return "cells." + cellId + ".tenants." + tenantId + ".system." + name;
    }

    private static void putTenant(String cellId, String tenantId) throws Exception {
        // These are the three keys a tenant needs to count as complete; a tenant with only some of
        // them is listed but has no context.
        put(systemKey(cellId, tenantId, "shared.jpdUrl"), "https://" + tenantId + ".example.com");
        put(systemKey(cellId, tenantId, "shared.security.masterKey"), "master-" + tenantId);
        put(systemKey(cellId, tenantId, "shared.security.joinKey"), "join-" + tenantId);
    }

    private static Map<String, String> settings(String cellId) {
        // Mutable so a test can change the settings, even after a service has been built from
        // them.
        Map<String, String> settings = new HashMap<>();
        settings.put(SERVICE + ".multiTenant.enabled", "true");
        settings.put(SERVICE + ".multiTenant.cellId", cellId);
        settings.put(SERVICE + ".multiTenant.tenantRegistryClient.endpoints", endpoint);
        return settings;
    }

    private static TenantRegistryService service(Map<String, String> settings) throws TenantRegistryException {
        // The settings map is the third SysConfig argument; no YAML or environment is given.
        SysConfig sysConfig = new SysConfig(null, null, settings, Map.of());
        return new TenantRegistryService(new MultiTenantConfigurationImpl(sysConfig, SERVICE), SERVICE, Set.of());
    }

    /**
     * The watches start asynchronously: give them time to be in place before keys change.
     */
    private static TenantRegistryService watchingService(String cellId) throws Exception {
        TenantRegistryService service = service(settings(cellId));
        TimeUnit.SECONDS.sleep(2);
        return service;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds, then fails with the message below.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not met in time");
            TimeUnit.MILLISECONDS.sleep(50);
        }
    }

    @Test
    void isReadyAsksTheRegistryHealth() throws Exception {
        assertTrue(service(settings("health")).isReady());

        Map<String, String> unreachable = settings("health");
        unreachable.put(SERVICE + ".multiTenant.tenantRegistryClient.endpoints", "http://127.0.0.1:" + freePort());
        // A free port with nothing listening is unreachable, so the service is not ready.
        assertFalse(service(unreachable).isReady());

        Map<String, String> removedEndpoints = settings("health");
        TenantRegistryService withoutEndpoints = service(removedEndpoints);
        // The endpoints are removed after construction, so the assertion expects isReady to use
        // the current settings rather than those present at build time.
        removedEndpoints.remove(SERVICE + ".multiTenant.tenantRegistryClient.endpoints");
        assertFalse(withoutEndpoints.isReady());

        // With no settings, multi-tenancy stays off and the service still reports ready.
        assertTrue(service(Map.of()).isReady());
    }

    @Test
    void listsTheTenantIdsAndCompleteContextsOfTheCell() throws Exception {
        putTenant("list", "t1");
        // t2 has only jpdUrl, so it is listed among the ids but has no context; t3 lives in
        // another cell and is not listed at all.
        put(systemKey("list", "t2", "shared.jpdUrl"), "https://t2.example.com");
        putTenant("other", "t3");
        TenantRegistryService service = service(settings("list"));

        assertEquals(Set.of("t1", "t2"), service.getAllTenantIds());
        Map<String, TenantContext> contexts = service.getAllTenantContexts();
        assertEquals(Set.of("t1"), contexts.keySet());
        assertEquals("https://t1.example.com", contexts.get("t1").getJpdUrl());
    }

    @Test
    void getsATenantContextCachedUntilItsKeysChange() throws Exception {
        putTenant("context", "t1");
        put(systemKey("context", "t1", "router.port"), "9000");
        // access.port belongs to another service, so the router context leaves it out, as the
        // expected map shows.
        put(systemKey("context", "t1", "access.port"), "9001");
        put(systemKey("context", "t2", "shared.jpdUrl"), "https://t2.example.com");
        TenantRegistryService service = watchingService("context");

        TenantContext context = service.getTenantContext("t1");
        assertEquals(new TenantContext("t1", "https://t1.example.com", "master-t1", "join-t1", Map.of(
                "shared.jpdUrl", "https://t1.example.com", "shared.security.masterKey", "master-t1",
                "shared.security.joinKey", "join-t1", "router.port", "9000")), context);
        service.getTenantContext("t1");
        CacheStats stats = service.getTenantContextCacheStats();
        // One load for the first call and one hit for the second.
        assertEquals(1, stats.loadCount());
        assertEquals(1, stats.hitCount());

        // The watch must refresh the cached context; await polls until the new port shows up.
        put(systemKey("context", "t1", "router.port"), "9100");
        await(() -> {
            try {
                return "9100".equals(service.getTenantContext("t1").getAdditionalProperties().get("router.port"));
            } catch (TenantRegistryException e) {
                throw new IllegalStateException(e);
            }
        });
        // t2 lacks masterKey and joinKey, so no context can be built for it.
        assertThrows(TenantRegistryException.class, () -> service.getTenantContext("t2"));
    }

    @Test
    void notifiesListenersOfAddedChangedAndDeletedTenants() throws Exception {
        TenantRegistryService service = watchingService("watch");
        List<String> calls = new CopyOnWriteArrayList<>();
        Consumer<String> db = id -> calls.add("db:" + id);
        service.registerForTenantAdded("default", id -> calls.add("default:" + id), null);
        // db is registered after default but with DB_MIGRATION_PRIORITY, and the order check below
        // expects it to be called first.
        service.registerForTenantAdded("db", db, Set.of(), TenantRegistryService.DB_MIGRATION_PRIORITY);
        // needsDb also requires router.db, so it stays silent until that key exists.
        service.registerForTenantAdded("needsDb", id -> calls.add("needsDb:" + id), Set.of("router.db"));
        // routerKeys fires for property names starting with router.; otherKeys waits for names
        // starting with shared.other, which no key here has.
        service.registerForTenantChanged("routerKeys", id -> calls.add("routerKeys:" + id), Set.of("router."));
        service.registerForTenantChanged("otherKeys", id -> calls.add("otherKeys:" + id), Set.of("shared.other"));
        service.registerForTenantDeleted("deleted", id -> calls.add("deleted:" + id));

        putTenant("watch", "t1");
        await(() -> calls.contains("default:t1"));
        assertTrue(calls.indexOf("db:t1") < calls.indexOf("default:t1"));
        assertFalse(calls.contains("needsDb:t1"));

        // Writing router.db completes needsDb's requirement and is also a changed key under
        // router.
        put(systemKey("watch", "t1", "router.db"), "jdbc:t1");
        await(() -> calls.contains("needsDb:t1") && calls.contains("routerKeys:t1"));

        String joinKey = systemKey("watch", "t1", "shared.security.joinKey");
        // Losing a completeness key counts as a deletion of t1.
        delete(joinKey);
        await(() -> calls.contains("deleted:t1"));
        // Restoring the key makes t1 complete again, and it is reported as added after the
        // deletion.
        put(joinKey, "join-again");
        await(() -> calls.lastIndexOf("default:t1") > calls.indexOf("deleted:t1"));
        // The second deletion must be reported again, which relies on the added event clearing the
        // deleted watcher's record of t1.
        delete(joinKey);
        await(() -> calls.stream().filter("deleted:t1"::equals).count() == 2);

        assertFalse(calls.contains("otherKeys:t1"));
        // Metrics count each notification per listener name: two deletions, none for otherKeys,
        // and as many needsDb calls as were recorded.
        Map<ListenerType, Map<String, Long>> metrics = service.getWatchListenerMetrics();
        assertEquals(2, metrics.get(ListenerType.DELETED).get("deleted"));
        assertEquals(0, metrics.get(ListenerType.CHANGED).get("otherKeys"));
        assertEquals(calls.stream().filter("needsDb:t1"::equals).count(), metrics.get(ListenerType.ADDED).get("needsDb"));
    }

    @Test
    void notifiesCertificateChangesOfATenant() throws Exception {
        List<Map<String, String>> certificates = new CopyOnWriteArrayList<>();
        new CertificateWatcher("certs", "t1", client.getWatchClient(), client.getKVClient())
                .register((Consumer<Map<String, String>>) certificates::add);
        // Gives the certificate watch time to start before the key is written.
        TimeUnit.SECONDS.sleep(2);

        // The key's last segment, root-ca, becomes the map key, and the value stays as written.
        put("cells.certs.tenants.t1.access.keys.root-ca", "PEM-1");
        await(() -> certificates.contains(Map.of("root-ca", "PEM-1")));
    }

    @Test
    void keepsTheLastOfTwoChangesToOneCertificateInOneWatchResponse() {
        // A mocked Watch lets the test feed a response directly to the watcher's callback.
        Watch watch = mock(Watch.class);
        List<Map<String, String>> certificates = new CopyOnWriteArrayList<>();
        new CertificateWatcher("certs", "t1", watch, client.getKVClient())
                .register((Consumer<Map<String, String>>) certificates::add);
        ArgumentCaptor<Consumer<WatchResponse>> onNext = ArgumentCaptor.forClass(Consumer.class);
        // Captures the response consumer that the watcher passed to watch.
        verify(watch).watch(any(ByteSequence.class), any(WatchOption.class), onNext.capture());

        // Two PUT events for the same key in one response produce a single callback holding only
        // the later value.
        onNext.getValue().accept(new WatchResponse(io.etcd.jetcd.api.WatchResponse.newBuilder()
                .addEvents(certificatePut("PEM-1")).addEvents(certificatePut("PEM-2")).build()));
        assertEquals(List.of(Map.of("root-ca", "PEM-2")), certificates);
    }

    private static Event certificatePut(String value) {
        // Builds a PUT event with the given value for the root-ca key of tenant t1 in the certs
        // cell.
        return Event.newBuilder().setType(Event.EventType.PUT).setKv(KeyValue.newBuilder()
                .setKey(ByteString.copyFromUtf8("cells.certs.tenants.t1.access.keys.root-ca"))
                .setValue(ByteString.copyFromUtf8(value))).build();
    }
}
