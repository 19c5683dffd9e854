/*
 * Collects the findings of one SAML validation run together with the servlet request and response,
 * the SP hooks and the reference time the checks used. Validators append typed results, callers
 * then use hasErrors or contains to decide what happens next, and a relay state value can be
 * carried along on the same object.
 */
package org.obredor.samllib.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.obredor.samllib.spi.ServiceProviderSpi;

public abstract class AbstractSamlValidationResult {
    protected final HttpServletRequest request;
    protected final HttpServletResponse response;
    protected final ServiceProviderSpi serviceProviderSpi;
    protected final DateTime now;

    public AbstractSamlValidationResult(HttpServletRequest request, HttpServletResponse response, ServiceProviderSpi serviceProviderSpi, DateTime now) {
        this.request = request;
        this.response = response;
        this.serviceProviderSpi = serviceProviderSpi;
        this.now = now;
    }

    /**
     * Kept in insertion order. Duplicates are allowed, so the same type can appear more than once.
     */
    private final List<ValidationResult> results = new ArrayList<>();
    private String relayState;

    public void addResult(ResultType type) {
        // Uses an empty map as the model, so this overload never stores a null model.
        addResult(type, Collections.emptyMap());
    }

    public void addResult(ResultType type, Map<String, Object> model) {
        this.results.add(new ValidationResult(type, model));
    }

    /**
     * Returns the backing list itself rather than a copy, so anyone holding it sees results added
     * later.
     */
    public List<ValidationResult> getResults() {
        return results;
    }

    /**
     * Only results whose type has kind ERROR count. Results of other kinds, or an empty list, give
     * false.
     */
    public boolean hasErrors() {
        for (ValidationResult error : results) {
            if (error.getType().getKind() == ResultType.Kind.ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares types by reference and returns true if any recorded result has exactly this type.
     */
    public boolean contains(ResultType type) {
        return results.stream().anyMatch(r -> r.getType() == type);
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setRelayState(String relayState) {
        this.relayState = relayState;
    }

    public String getRelayState() {
        return relayState;
    }

    public ServiceProviderSpi getServiceProviderSpi() {
        return serviceProviderSpi;
    }

    public DateTime getNow() {
        return now;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
