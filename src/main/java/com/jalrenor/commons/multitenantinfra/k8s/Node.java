package com.jalrenor.commons.multitenantinfra.k8s;

import lombok.Builder;
import lombok.Value;

/**
 * A peer node of the service, found in Kubernetes
 */
@Value
@Builder
public class Node {
    String ip;
    /**
     * Null when the endpoint address has no target pod. Equality covers both fields.
     */
    String name;
}
