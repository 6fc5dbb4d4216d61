/*
 * Bundles the settings a ModelInterpreter hands to its SerializationUtil and DataWeave calls:
 * reader and writer formats, a DataWeave service manager and a script cache keyed by string.
 * Instances come only from the nested Builder, which starts from defaults and replaces or adds
 * pieces before build().
 */
package com.garletia.connectivity.linkweave.api.interpreter;

import java.util.HashMap;
import java.util.Map;

import org.mule.weave.v2.model.ServiceManager;
import org.mule.weave.v2.runtime.DataWeaveScript;

import scala.Predef;
import scala.collection.JavaConverters;

/**
 * Holds configuration for a {@link ModelInterpreter}.
 *
 */
public class ModelInterpreterConfig {
    private final ReaderWriterConfig readerConfig;
    private final ReaderWriterConfig writerConfig;
    private final ServiceManager serviceManager;
    private final Map<String, DataWeaveScript> cache;

    private ModelInterpreterConfig(ReaderWriterConfig readerConfig, ReaderWriterConfig writerConfig,
                                   Map<Class<?>, Object> services, Map<String, DataWeaveScript> cache) {
        this.readerConfig = readerConfig;
        this.writerConfig = writerConfig;
        // ServiceManager takes a Scala map, so the Java services map is converted and copied into
        // an immutable Scala map here; services added to the builder after build() do not reach
        // this config.
        this.serviceManager = ServiceManager.apply(JavaConverters.<Class<?>, Object>mapAsScalaMapConverter(services).asScala().toMap(Predef.conforms()));
        // The cache map is kept as given, not copied, so configs built with the same map share
        // cached scripts.
        this.cache = cache;
    }

    public ReaderWriterConfig getReaderConfig() {
        return this.readerConfig;
    }

    public ReaderWriterConfig getWriterConfig() {
        return this.writerConfig;
    }

    public ServiceManager getServiceManager() {
        return this.serviceManager;
    }

    public Map<String, DataWeaveScript> getCache() {
        return this.cache;
    }

    /**
     * Builds a {@link ModelInterpreterConfig}.
     *
     */
    public static class Builder {
        /**
         * Both reader and writer default to the "application/java" format with an empty property
         * map.
         */
        private ReaderWriterConfig readerConfig = new ReaderWriterConfig("application/java", new HashMap<>());
        private ReaderWriterConfig writerConfig = new ReaderWriterConfig("application/java", new HashMap<>());
        /**
         * This map stays with the builder, so a second build() sees every service added before the
         * first one.
         */
        private final Map<Class<?>, Object> services = new HashMap<>();
        private Map<String, DataWeaveScript> cache = new HashMap<>();

        public Builder readerConfig(ReaderWriterConfig config) {
            this.readerConfig = config;
            return this;
        }

        public Builder writerConfig(ReaderWriterConfig config) {
            this.writerConfig = config;
            return this;
        }

        /**
         * @deprecated Do not use
         */
        @Deprecated
        public Builder operationExecutionModule(String moduleName) {
            return this;
        }

        public Builder triggerExecutionModule(String moduleName) {
            return this;
        }

        public Builder valueProviderExecutionModule(String moduleName) {
            return this;
        }

        /**
         * Keyed by class, so adding a second instance for the same class replaces the first.
         */
        public Builder addService(Class<?> serviceClass, Object serviceInstance) {
            this.services.put(serviceClass, serviceInstance);
            return this;
        }

        public Builder cache(Map<String, DataWeaveScript> cache) {
            this.cache = cache;
            return this;
        }

        public ModelInterpreterConfig build() {
            return new ModelInterpreterConfig(this.readerConfig, this.writerConfig, this.services, this.cache);
        }
    }
}
