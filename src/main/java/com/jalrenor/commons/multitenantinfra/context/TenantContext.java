/*
 * Immutable tenant description built through a Lombok builder or the all-args constructor. Every
 * field is null-checked, and the two keys and the property map are left out of toString.
 */
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.ToString;
import lombok.Value;

/**
 * To provide information related to Tenant
 */
@Value
@Builder
@AllArgsConstructor
public class TenantContext {

    @NonNull
    String id;
    @NonNull
    String jpdUrl;
    @NonNull
    @ToString.Exclude
    String masterKey;
    @NonNull
    @ToString.Exclude
    String joinKey;
    @NonNull
    @Singular
    @ToString.Exclude
    Map<String, String> additionalProperties;
}
