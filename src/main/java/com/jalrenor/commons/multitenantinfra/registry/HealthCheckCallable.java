package com.jalrenor.commons.multitenantinfra.registry;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.MDC;

/**
 * This task can be used to check whether a service at the given endpoint is up.
 */
@Slf4j
class HealthCheckCallable implements Callable<Object> {
    private static final Object SUCCESS = new Object();
    private final HttpClient client;
    private final int connectTimeoutMillis;
    private final int requestTimeoutMillis;
    private final String endpoint;
    private final String traceId;

    /**
     * Creates a health check for the given {@code endpoint}; "health" is appended to it.
     *
     * @param client               an HTTP client
     * @param connectTimeoutSecs   timeout to use when connecting to the {@code endpoint}
     * @param requestTimeoutSecs   max time to wait for a response from the endpoint
     * @param endpoint             the endpoint to query
     * @param traceId              the trace ID to use for the request
     */
    public HealthCheckCallable(HttpClient client, long connectTimeoutSecs, long requestTimeoutSecs,
                               String endpoint, String traceId) {
        this.traceId = traceId;
        this.client = client;
        this.connectTimeoutMillis = (int) connectTimeoutSecs * 1000;
        this.requestTimeoutMillis = (int) requestTimeoutSecs * 1000;
        if (endpoint.endsWith("/")) {
            this.endpoint = endpoint + "health";
        } else {
            this.endpoint = endpoint + "/health";
        }
    }

    /**
     * @return a non-null marker if an HTTP GET on {@code endpoint} returns a 2xx response, otherwise {@code null}.
     */
    @Override
    public Object call() throws InterruptedException {
        log.debug("Checking health of {}...", endpoint);
        try (MDC.MDCCloseable ignored = MDC.putCloseable("uber-trace-id", traceId)) {
            HttpGet request = new HttpGet(new URI(endpoint));
            request.addHeader("uber-trace-id", traceId);
            request.setConfig(RequestConfig.custom()
                    .setConnectTimeout(connectTimeoutMillis)
                    .setSocketTimeout(requestTimeoutMillis).build());
            int statusCode = client.execute(request, r -> r.getStatusLine().getStatusCode());
            log.debug("Got HTTP response status code {}", statusCode);
            if (statusCode >= 200 && statusCode < 300) {
                return SUCCESS;
            }
        } catch (IOException | URISyntaxException e) {
            log.debug("Got exception", e);
        }
        return null;
    }
}
