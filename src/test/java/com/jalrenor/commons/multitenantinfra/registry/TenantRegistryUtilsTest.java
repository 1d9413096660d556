/*
 * Checks that TenantRegistryUtils names each mandatory registry key a tenant lacks. It covers both
 * extra keys the caller requires and the base keys that isTenantHaveAllMandatoryFields also
 * checks.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TenantRegistryUtilsTest {

    /**
     * Builds an etcd entry at cells.c1.tenants.t1.system.<name>; only the key matters here, and
     * the value is filler.
     */
    private static KeyValue keyValue(String name) {
        return new KeyValue(io.etcd.jetcd.api.KeyValue.newBuilder()
                .setKey(ByteString.copyFromUtf8("cells.c1.tenants.t1.system." + name))
                .setValue(ByteString.copyFromUtf8("value")).build(), ByteSequence.EMPTY);
    }

    @Test
    void namesTheMandatoryKeysATenantMisses() {
        // The keys are copied into an ArrayList because the list is shrunk below, and List.of
        // alone would throw on remove.
        List<KeyValue> keys = new ArrayList<>(List.of(keyValue("shared.jpdUrl"), keyValue("shared.security.masterKey"),
                keyValue("shared.security.joinKey")));
        MissingMandatoryKeyException missingExtra = assertThrows(MissingMandatoryKeyException.class,
                () -> TenantRegistryUtils.buildTenantContext("cells", "c1", "t1", keys, Set.of("router.db")));
        // The bracketed form shows that router.db is the only name reported, so the three base
        // keys were all found.
        assertTrue(missingExtra.getMessage().contains("[router.db]"));
        assertTrue(TenantRegistryUtils.isTenantHaveAllMandatoryFields("c1", "t1", keys));

        // This removes by index, dropping shared.security.joinKey, and the lambda below reads this
        // same list.
        keys.remove(2);
        MissingMandatoryKeyException missingJoinKey = assertThrows(MissingMandatoryKeyException.class,
                () -> TenantRegistryUtils.buildTenantContext("cells", "c1", "t1", keys, Set.of()));
        assertTrue(missingJoinKey.getMessage().contains("[shared.security.joinKey]"));
        assertFalse(TenantRegistryUtils.isTenantHaveAllMandatoryFields("c1", "t1", keys));
    }
}
