/*
 * Discovers cluster nodes through the Kubernetes core API. getNodesByEndpointOrSvc reads each
 * named Endpoints object and turns every subset address into a Node carrying its IP and target-ref
 * name. All of these Nodes are merged into one set. If any lookup fails or finds no subsets, the
 * fallback headless service name is also resolved through DNS, adding IP-only Nodes. A blank or
 * unresolvable fallback name surfaces as K8sNodeDiscoveryException.
 */
package com.jalrenor.commons.multitenantinfra.k8s;

import com.jalrenor.commons.multitenantinfra.exception.K8sNodeDiscoveryException;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1EndpointSubset;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.Namespaces;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class K8sService {
    private final CoreV1Api coreAPI;

    public K8sService(CoreV1Api coreAPI) {
        this.coreAPI = coreAPI;
    }

    @SneakyThrows
    public K8sService() {
        // Builds the client from in-cluster configuration; @SneakyThrows lets the IOException from
        // build() escape unchecked.
        coreAPI = new CoreV1Api(ClientBuilder.cluster().build());
    }

    /**
     * Fetch k8s endpoints with the given {@code endpointNames}, falling back to
     * using the {@code fallbackHeadlessSvc} if some or all endpoints cannot be fetched.
     */
    public Set<Node> getNodesByEndpointOrSvc(String[] endpointNames, String fallbackHeadlessSvc)
            throws K8sNodeDiscoveryException {
        Set<Node> allNodes = new HashSet<>();
        // The fallback runs at most once, after all names. With names {a, b} where only b fails,
        // the result is a's nodes plus the DNS addresses.
        boolean failedToFetchEndpoints = false;
        for (String endpointName : endpointNames) {
            Set<Node> nodes = getNodesFromEndpoints(endpointName);
            if (nodes == null) {
                failedToFetchEndpoints = true;
            } else {
                allNodes.addAll(nodes);
            }
        }
        if (failedToFetchEndpoints) {
            allNodes.addAll(getNodesFromSvc(fallbackHeadlessSvc));
        }
        return allNodes;
    }

    // Returns null if the endpoints could not be fetched or hold no subsets
    private Set<Node> getNodesFromEndpoints(String endpointName) {
        Set<Node> nodes = null;
        try {
            // Reads from the pod's own namespace; API and I/O errors are only logged, so the null
            // result triggers the caller's fallback.
            V1Endpoints endpoints = coreAPI.readNamespacedEndpoints(endpointName, Namespaces.getPodNamespace()).execute();
            nodes = convertEndpointsToNodes(endpoints);
        } catch (ApiException e) {
            log.warn("K8s API Unavailable : ", e);
        } catch (IOException e) {
            log.warn("K8s API Network error : ", e);
        }
        return nodes;
    }

    private Set<Node> getNodesFromSvc(String fallbackHeadlessSvc) throws K8sNodeDiscoveryException {
        if (StringUtils.isBlank(fallbackHeadlessSvc)) {
            throw new K8sNodeDiscoveryException("Failed to get endpoint and no fallback svc provided");
        }
        try {
            // Each resolved address becomes one Node with only its IP set.
            InetAddress[] addresses = InetAddress.getAllByName(fallbackHeadlessSvc);
            return Arrays.stream(addresses)
                    .map(a -> Node.builder().ip(a.getHostAddress()).build())
                    .collect(Collectors.toSet());
        } catch (UnknownHostException e) {
            throw new K8sNodeDiscoveryException(e);
        }
    }

    private Set<Node> convertEndpointsToNodes(V1Endpoints endpoints) {
        // Null subsets count as a failure. Subsets whose address lists are all null instead give
        // an empty set, which does not trigger the fallback.
        if (endpoints.getSubsets() == null) {
            return null;
        }
        // Null address lists are skipped, and the name stays null when an address has no
        // targetRef.
        return endpoints.getSubsets().stream()
                .map(V1EndpointSubset::getAddresses)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(address -> Node.builder()
                        .ip(address.getIp())
                        .name(address.getTargetRef() == null ? null : address.getTargetRef().getName())
                        .build()
                )
                .collect(Collectors.toSet());
    }
}
