/*
 * Immutable value object carrying a path, a central path, a query string and two HTTP methods,
 * assembled through a nested builder. The builder collects values with chained setters and hands
 * them to the package-private constructor in build(); nothing is validated, so any field left
 * unset stays null.
 */
package cz.jalmenex.ncc.service.exchange;

import org.springframework.http.HttpMethod;

public class NccServiceRequest {

    /**
     * All five fields are final and assigned only in the constructor, so a built request never
     * changes.
     */
    private final String path;
    private final String pathCentral;
    private final String query;
    private final HttpMethod method;
    private final HttpMethod methodCentral;

    /**
     * Package-private, so code outside this package must go through builder().
     */
    NccServiceRequest(final String path, final String pathCentral, final String query, final HttpMethod method, final HttpMethod methodCentral) {
        this.path = path;
        this.pathCentral = pathCentral;
        this.query = query;
        this.method = method;
        this.methodCentral = methodCentral;
    }

    /**
     * Each call returns a fresh builder whose fields all start as null.
     */
    public static NccServiceRequestBuilder builder() {
        return new NccServiceRequestBuilder();
    }

    public String getPath() {
        return path;
    }

    public String getPathCentral() {
        return pathCentral;
    }

    public String getQuery() {
        return query;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public HttpMethod getMethodCentral() {
        return methodCentral;
    }

    /**
     * Every setter overwrites one field and returns the same builder; setting a field twice keeps
     * the last value.
     */
    public static class NccServiceRequestBuilder {
        private String path;
        private String pathCentral;
        private String query;
        private HttpMethod method;
        private HttpMethod methodCentral;

        NccServiceRequestBuilder() {
        }

        public NccServiceRequestBuilder path(final String path) {
            this.path = path;
            return this;
        }

        public NccServiceRequestBuilder pathCentral(final String pathCentral) {
            this.pathCentral = pathCentral;
            return this;
        }

        public NccServiceRequestBuilder query(final String query) {
            this.query = query;
            return this;
        }

        public NccServiceRequestBuilder method(final HttpMethod method) {
            this.method = method;
            return this;
        }

        public NccServiceRequestBuilder methodCentral(final HttpMethod methodCentral) {
            this.methodCentral = methodCentral;
            return this;
        }

        /**
         * Copies the current field values at call time, so later setter calls on this builder
         * leave requests already built unchanged.
         */
        public NccServiceRequest build() {
            return new NccServiceRequest(this.path, this.pathCentral, this.query, this.method, this.methodCentral);
        }

        /**
         * Shows the builder's pending values, with unset fields printed as "null".
         */
        public String toString() {
            return "NccServiceRequest.NccServiceRequestBuilder(path=" + this.path + ", pathCentral=" + this.pathCentral + ", query=" + this.query + ", method=" + this.method + ", methodCentral=" + this.methodCentral + ")";
        }
    }
}
