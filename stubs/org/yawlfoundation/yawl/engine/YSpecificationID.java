/*
 * Stand-in for YAWL's specification identifier (YAWL's client jar is served by no registry):
 * only what this application's calls need.
 */
package org.yawlfoundation.yawl.engine;

public class YSpecificationID {
    private final String identifier;
    private final String version;
    private final String uri;

    public YSpecificationID(String identifier, String version, String uri) {
        this.identifier = identifier;
        this.version = version;
        this.uri = uri;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getVersion() {
        return version;
    }

    public String getUri() {
        return uri;
    }
}
