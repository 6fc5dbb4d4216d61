package com.garletia.connectivity.linkweave.api.interpreter;

import java.util.Map;

/**
 * A format to read or write values in: its mime type and the properties of its reader or writer.
 */
public class ReaderWriterConfig {
    private final String mimeType;
    private final Map<String, Object> properties;

    public ReaderWriterConfig(String mimeType, Map<String, Object> properties) {
        this.mimeType = mimeType;
        this.properties = properties;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public Map<String, Object> getProperties() {
        return this.properties;
    }
}
