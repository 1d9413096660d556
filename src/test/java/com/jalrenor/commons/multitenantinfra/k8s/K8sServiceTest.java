/*
 * Tests how K8sService turns Kubernetes Endpoints into Nodes: each address gives its IP and, when
 * it has a target reference, the pod name. When reading an endpoint fails or yields no subsets,
 * the nodes of the given headless service name are added to the result rather than replacing it.
 * If that fallback name is blank, the call throws K8sNodeDiscoveryException instead.
 */
package com.jalrenor.commons.multitenantinfra.k8s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.jalrenor.commons.multitenantinfra.exception.K8sNodeDiscoveryException;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1EndpointAddress;
import io.kubernetes.client.openapi.models.V1EndpointSubset;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1ObjectReference;
import io.kubernetes.client.util.Namespaces;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The Kubernetes API is the caller's host: a mocked CoreV1Api stands in for it.
 */
class K8sServiceTest {
    private final CoreV1Api coreApi = mock(CoreV1Api.class);
    /**
     * Mockito static mocks stay active on their thread until closed, so each test opens one and
     * closes it afterwards.
     */
    private MockedStatic<Namespaces> namespaces;

    @BeforeEach
    void mockPodNamespace() {
        namespaces = mockStatic(Namespaces.class);
        // Every endpoint lookup below is made in the tenants namespace.
        namespaces.when(Namespaces::getPodNamespace).thenReturn("tenants");
    }

    @AfterEach
    void closeNamespaceMock() {
        namespaces.close();
    }

    private void endpoints(String name, String ip, String podName) throws ApiException {
        CoreV1Api.APIreadNamespacedEndpointsRequest request = mock(CoreV1Api.APIreadNamespacedEndpointsRequest.class);
        when(coreApi.readNamespacedEndpoints(name, "tenants")).thenReturn(request);
        // A null ip makes the endpoint fail with a 503 ApiException. A null podName leaves the
        // address without a target reference, so its node has no name.
        if (ip == null) {
            when(request.execute()).thenThrow(new ApiException(503, "unavailable"));
        } else {
            when(request.execute()).thenReturn(new V1Endpoints().subsets(List.of(new V1EndpointSubset()
                    .addresses(List.of(new V1EndpointAddress().ip(ip)
                            .targetRef(podName == null ? null : new V1ObjectReference().name(podName)))))));
        }
    }

    @Test
    void findsNodesFromEndpoints() throws Exception {
        endpoints("router", "10.1.0.5", "router-0");

        assertEquals(Set.of(Node.builder().ip("10.1.0.5").name("router-0").build()),
                new K8sService(coreApi).getNodesByEndpointOrSvc(new String[]{"router"}, null));
    }

    @Test
    void fallsBackToTheHeadlessServiceWhenAnEndpointFails() throws Exception {
        endpoints("router", "10.1.0.5", "router-0");
        endpoints("router-next", null, null);
        K8sService service = new K8sService(coreApi);

        Set<Node> nodes = service.getNodesByEndpointOrSvc(new String[]{"router", "router-next"}, "localhost");
        assertTrue(nodes.contains(Node.builder().ip("10.1.0.5").name("router-0").build()));
        assertTrue(nodes.contains(Node.builder().ip("127.0.0.1").build()));
        // With only a failing endpoint and a blank fallback name, the call throws.
        assertThrows(K8sNodeDiscoveryException.class,
                () -> service.getNodesByEndpointOrSvc(new String[]{"router-next"}, " "));
    }

    @Test
    void keepsAddressesWithoutAPodAndFallsBackWhenEndpointsHaveNoSubsets() throws Exception {
        endpoints("router", "10.1.0.5", null);
        CoreV1Api.APIreadNamespacedEndpointsRequest noSubsets = mock(CoreV1Api.APIreadNamespacedEndpointsRequest.class);
        when(coreApi.readNamespacedEndpoints("router-next", "tenants")).thenReturn(noSubsets);
        // Endpoints with null subsets are treated like a failure and trigger the fallback.
        when(noSubsets.execute()).thenReturn(new V1Endpoints().subsets(null));

        Set<Node> nodes = new K8sService(coreApi).getNodesByEndpointOrSvc(new String[]{"router", "router-next"}, "localhost");
        // An address without a target reference still gives a node, holding only its IP.
        assertTrue(nodes.contains(Node.builder().ip("10.1.0.5").build()));
        assertTrue(nodes.contains(Node.builder().ip("127.0.0.1").build()));
    }
}
