package com.garletia.connectivity.linkweave.api.interpreter;

import com.garletia.connectivity.linkweave.api.loader.TypeUtils;
import com.garletia.connectivity.linkweave.api.model.BaseExecutableComponentModel;
import com.garletia.connectivity.linkweave.api.model.EagerPage;
import com.garletia.connectivity.linkweave.api.model.Model;
import com.garletia.connectivity.linkweave.api.model.Page;
import com.garletia.connectivity.linkweave.api.model.connection.BaseConnectionProviderModel;
import com.garletia.connectivity.linkweave.api.model.connection.ConnectionProviderModel;
import com.garletia.connectivity.linkweave.api.model.connection.ConnectionValidationResult;
import com.garletia.connectivity.linkweave.api.model.connection.TestConnectionModel;
import com.garletia.connectivity.linkweave.api.model.operation.OperationResult;
import com.garletia.connectivity.linkweave.api.model.provider.MetadataProviderModel;
import com.garletia.connectivity.linkweave.api.model.provider.ProvidedValue;
import com.garletia.connectivity.linkweave.api.model.provider.ValueProviderModel;
import com.garletia.connectivity.linkweave.api.model.trigger.NextData;
import com.garletia.connectivity.linkweave.api.model.trigger.TriggerItem;
import com.garletia.connectivity.linkweave.api.model.trigger.TriggerPage;
import com.garletia.connectivity.linkweave.api.util.SerializationUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.mule.weave.v2.api.tooling.ts.DWType;
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine;
import org.mule.weave.v2.ts.TypeType;

/**
 * Class in charge to execute any model defined using the appropriate extension model.
 *
 */
public class ModelInterpreter {

    private final DataWeaveScriptingEngine dataWeaveEngine;
    private final ModelInterpreterConfig config;
    private final SerializationUtil serializationUtil;

    public ModelInterpreter(DataWeaveScriptingEngine dataWeaveEngine) {
        this(dataWeaveEngine, new ModelInterpreterConfig.Builder().build());
    }

    public ModelInterpreter(DataWeaveScriptingEngine dataWeaveEngine, ModelInterpreterConfig config) {
        this.dataWeaveEngine = dataWeaveEngine;
        this.config = config;
        this.serializationUtil = new SerializationUtil(dataWeaveEngine, config);
    }

    /**
     * Returns the responsible for interpreting serialized values as parameters to the interpreter
     * operations
     *
     * @return The responsible instance.
     */
    public SerializationUtil getSerializationUtil() {
        return this.serializationUtil;
    }

    /**
     * Tests a connection using the 'Connection#testConnection' logic defined in the provider.
     *
     * @param connectionProviderModel the connection provider model
     * @param connectionInfo          the connection parameters of the connection provider
     * @return The validation result for this connection.
     */
    public ConnectionValidationResult testConnection(BaseConnectionProviderModel connectionProviderModel,
                                                     Object connectionInfo) {
        return this.executeTestConnection(null, connectionProviderModel, connectionInfo);
    }

    /**
     * Tests a connection using the 'Connection#testConnection' logic defined in the provider.
     *
     * @param testConnectionModel     the test connection model which overrides the connection provider's test connection logic
     * @param connectionProviderModel the connection provider model
     * @param connectionInfo          the connection parameters of the connection provider
     * @return The validation result for this connection.
     */
    public ConnectionValidationResult testConnection(@Nullable TestConnectionModel testConnectionModel,
                                                     BaseConnectionProviderModel connectionProviderModel, Object connectionInfo) {
        return this.executeTestConnection(testConnectionModel, connectionProviderModel, connectionInfo);
    }

    private ConnectionValidationResult executeTestConnection(@Nullable TestConnectionModel testConnectionModel,
                                                             BaseConnectionProviderModel connectionProviderModel, Object connectionInfo) {
        if (testConnectionModel == null) {
            testConnectionModel = connectionProviderModel.getTestConnection();
        }
        // getModelReference throws its own IllegalStateException when the provider has no
        // non-empty model reference, so building this message can fail first.
        if (testConnectionModel == null) {
            throw new IllegalStateException(
                    "No 'validate' function found in %s to run a test connection".formatted(getModelReference(connectionProviderModel))
            );
        }
        // The explicit model has already overridden the provider's own test connection, so the
        // provider's is used only when none was passed. If neither exists, the exception is thrown
        // before any script runs and is not wrapped.
        try (DataWeaveCall call = call()) {
            // The validate script must produce a map. 'isValid' is required and must be a Boolean.
            // 'message' and 'error' are optional Strings and may be null in the failure result.
            @SuppressWarnings("unchecked")
            Map<String, Serializable> result = (Map<String, Serializable>) call.bind("connection", connectionProviderModel)
                                                                               .bind("info", connectionInfo)
                                                                               .bind("testConnection", testConnectionModel)
                                                                               .write("testConnection.validate(connection.connect(info))");
            // A missing 'isValid' raises a NullPointerException, and a non-Boolean one a
            // ClassCastException. The catch below wraps both with the provider's reference.
            boolean isValid =
                    (Boolean) Objects.requireNonNull(result.get("isValid"), "'validate' function did not specify if the connection is valid");
            return isValid ? ConnectionValidationResult.success() :
                    ConnectionValidationResult.failure((String) result.get("message"), (String) result.get("error"));
        } catch (Exception e) {
            throw new RuntimeException("Error generating connection result for " + getModelReference(connectionProviderModel), e);
        }
    }

    /**
     * Obtains the list of extensions resolved by the connection for a given set of connection parameters.
     *
     * @param connectionProviderModel the connection provider model
     * @param connectionInfo          the connection parameters
     * @return The list of extensions.
     */
    @Deprecated(since = "1.4.0")
    public List<Map<?, ?>> executeResolveConnectionExtensions(BaseConnectionProviderModel connectionProviderModel,
                                                              Object connectionInfo) {
        return this.executeResolveConnectionExtensions(Connection.of(connectionProviderModel, connectionInfo));
    }

    /**
     * Obtains the list of extensions resolved by the connection for a given set of connection parameters.
     *
     * @param connection the connection
     * @return The list of extensions.
     */
    public List<Map<?, ?>> executeResolveConnectionExtensions(Connection<?> connection) {
        // No catch here: script and cast errors reach the caller unwrapped. The result is an
        // unchecked cast, so a wrongly shaped element fails only when it is used.
        try (DataWeaveCall call = call()) {
            return (List<Map<?, ?>>) call.bind("provider", connection.getProvider())
                                         .bind("info", connection.getInfo())
                                         .write("provider.extensions(info)");
        }
    }

    /**
     * Executes an operation.
     *
     * @param connectionProviderModel the connection provider model
     * @param connectionInfo          the connection parameters
     * @param model                   the operation model
     * @param parameters              the input parameters for the operation
     * @return The result operation
     */
    @Deprecated(since = "1.4.0")
    public OperationResult<Object> executeOperation(BaseConnectionProviderModel connectionProviderModel, Object connectionInfo,
                                                    BaseExecutableComponentModel<?> model, Object parameters) {
        // This deprecated path hands callers plain values. A Content is read eagerly and closed by
        // the try-with-resources, while a Page passes through unchanged. Anything else is an
        // IllegalStateException.
        return this.executeOperation(Connection.of(connectionProviderModel, connectionInfo), model, parameters)
                   .map(v -> {
                       if (v instanceof Page) {
                           return v;
                       } else if (v instanceof Content content) {
                           try (content) {
                               return content.get();
                           }
                       } else {
                           throw new IllegalStateException("Expected a Page or a Content, got %s".formatted(v.getClass()));
                       }
                   });
    }

    /**
     * Executes an operation.
     *
     * @param connection the connection
     * @param model      the operation model
     * @param parameters the input parameters for the operation
     * @return The result operation
     */
    public OperationResult<? extends AutoCloseable> executeOperation(Connection<?> connection, BaseExecutableComponentModel<?> model,
                                                                     Object parameters) {
        String scriptText =
                "com::mulesoft::connectivity::Runtime::executeOperation(operation, parameters, connection)";
        try (DataWeaveCall call = call()) {
            var result = call.bind("connection", connection)
                             .bind("operation", model)
                             .bind("parameters", parameters)
                             .execute(scriptText);
            // intoOperationResult has to read 'result' before resolveValue runs, because
            // resolveValue closes it.
            OperationResult<Content> res = intoOperationResult(result);
            // For paginated models the Content built by intoOperationResult is ignored. The page
            // is built over a fresh evaluation of 'result.value' instead.
            return model.isPaginated() ?
                    res.map(data -> new LazyPage<>(resolveValue(result))) :
                    res;
        }
    }

    /**
     * Executes a next page operation in a paging scenario
     *
     * @param connectionProviderModel the connection provider model
     * @param connectionInfo          the connection parameters
     * @param model                   the operation model
     * @param nextPageData            the data needed to fetch the next page
     * @return The result of the operation execution, containing the next page
     */
    @Deprecated(since = "1.4.0")
    public OperationResult<Page<Object>> executeOperationNextPage(BaseConnectionProviderModel connectionProviderModel,
                                                                  Object connectionInfo,
                                                                  BaseExecutableComponentModel<?> model,
                                                                  Object nextPageData) {
        return this.executeOperationNextPage(Connection.of(connectionProviderModel, connectionInfo), model, nextPageData);
    }

    /**
     * Executes a next page operation in a paging scenario
     *
     * @param connection the connection
     * @param model      the operation model
     * @param nextPageData            the data needed to fetch the next page
     * @return The result of the operation execution, containing the next page
     */

    public OperationResult<Page<Object>> executeOperationNextPage(Connection<?> connection,
                                                                  BaseExecutableComponentModel<?> model,
                                                                  Object nextPageData) {
        // Non-paginated models are rejected before any call is opened. The name falls back to
        // getName when there is no model reference.
        if (!model.isPaginated()) {
            throw new IllegalArgumentException(
                    "Operation " + model.getModelReference().orElseGet(model::getName) +
                            " is not paginated");
        }

        // nextPageData must be a Map, otherwise a ClassCastException is thrown. Its "args" entry
        // becomes the parameters and is null when absent.
        Object parameters = ((Map<?, ?>) nextPageData).get("args");

        try (DataWeaveCall call = call()) {
            String scriptText = "com::mulesoft::connectivity::Runtime::executePaginatedOperationNextPage(operation, parameters, connection)";
            var result = call.bind("connection", connection)
                             .bind("operation", model)
                             .bind("parameters", parameters)
                             .execute(scriptText);
            // A next-page call is always paginated, so the result is wrapped as a LazyPage with no
            // isPaginated check.
            return intoOperationResult(result).map(data -> new LazyPage<>(resolveValue(result)));
        }
    }

    /**
     * Executes a trigger operation
     *
     * @param connectionProviderModel the connection provider model
     * @param connectionInfo          the connection parameters
     * @param model                   the trigger operation model
     * @param watermark               the serialized latest watermark
     * @param parameters              the input parameters for the trigger operation
     * @return The result operation
     */
    @Deprecated(since = "1.4.0")
    public OperationResult<TriggerPage<? extends TriggerItem>> executeTrigger(BaseConnectionProviderModel connectionProviderModel,
                                                                              Object connectionInfo, BaseExecutableComponentModel<?> model, Object watermark, Object parameters) {
        return this.executeTrigger(Connection.of(connectionProviderModel, connectionInfo), model, watermark, parameters);
    }

    /**
     * Executes a trigger operation
     *
     * @param connection the connection
     * @param model      the trigger operation model
     * @param watermark  the serialized latest watermark
     * @param parameters the input parameters for the trigger operation
     * @return The result operation
     */
    public OperationResult<TriggerPage<? extends TriggerItem>> executeTrigger(Connection<?> connection,
                                                                              BaseExecutableComponentModel<?> model, Object watermark, Object parameters) {
        // A null watermark fails here, before a call is opened. The watermark arrives serialized
        // and is deserialized inside the script.
        Objects.requireNonNull(watermark);
        try (DataWeaveCall call = call()) {
            // The response is serialized only on success, so a failure result still exposes its
            // error unchanged to intoOperationResult.
            String scriptText =
                    """
                            com::mulesoft::connectivity::Runtime::serializeTriggerResponseIfSuccess(
                              com::mulesoft::connectivity::Runtime::executeTrigger(
                                trigger,
                                com::mulesoft::connectivity::Runtime::deserializeObject(watermark),
                                parameters,
                                connection))""";
            var result = call.bind("connection", connection)
                             .bind("trigger", model)
                             .bind("watermark", watermark)
                             .bind("parameters", parameters)
                             .execute(scriptText);
            return intoOperationResult(result).map(data -> new LazyTriggerPage(resolveValue(result)));
        }
    }

    /**
     * Executes a next page trigger operation in a paging scenario
     *
     * @param connectionProviderModel the connection provider model
     * @param connectionInfo          the connection parameters
     * @param model                   the operation model
     * @param nextData                the data obtained from executeTriggerCompareWatermark post each page execution
     * @return The result of the operation execution, containing the next page
     */
    @Deprecated(since = "1.4.0")
    public OperationResult<? extends TriggerPage<? extends TriggerItem>> executeTriggerNextPage(BaseConnectionProviderModel connectionProviderModel,
                                                                                                Object connectionInfo, BaseExecutableComponentModel<?> model, NextData nextData) {
        return this.executeTriggerNextPage(Connection.of(connectionProviderModel, connectionInfo), model, nextData);
    }

    /**
     * Executes a next page trigger operation in a paging scenario
     *
     * @param connection the connection
     * @param model      the operation model
     * @param nextData   the data obtained from executeTriggerCompareWatermark post each page execution
     * @return The result of the operation execution, containing the next page
     */
    public OperationResult<? extends TriggerPage<? extends TriggerItem>> executeTriggerNextPage(Connection<?> connection,
                                                                                                BaseExecutableComponentModel<?> model, NextData nextData) {
        // Both watermarks travel in serialized form and are deserialized inside the script,
        // mirroring executeTrigger.
        Serializable latestWatermarkObject = nextData.getNextPoll().getLatestWatermark();
        Serializable greatestWatermarkObject = nextData.getNextPoll().getGreatestWatermark();
        // NextData without a next page throws a NoSuchElementException, so this must only be
        // called while another page exists.
        Serializable nextPageObject = nextData.getNextPage().orElseThrow();


        try (DataWeaveCall call = call()) {
            String scriptText = """
                    com::mulesoft::connectivity::Runtime::serializeTriggerResponseIfSuccess(
                      com::mulesoft::connectivity::Runtime::executeTriggerNextPage(
                        trigger,
                        com::mulesoft::connectivity::Runtime::deserializeObject(serializedWatermark),
                        com::mulesoft::connectivity::Runtime::deserializeObject(serializedPartialGreatestWatermark),
                        com::mulesoft::connectivity::Runtime::deserializeObject(serializedParameters).args,
                        connection))""";
            var result = call.bind("connection", connection)
                             .bind("trigger", model)
                             .bind("serializedWatermark", latestWatermarkObject)
                             .bind("serializedPartialGreatestWatermark", greatestWatermarkObject)
                             .bind("serializedParameters", nextPageObject)
                             .execute(scriptText);
            return intoOperationResult(result).map(data -> new LazyTriggerPage(resolveValue(result)));
        }
    }

    /**
     * Compares two watermarks using the trigger's comparison logic.
     */
    public Integer executeTriggerCompareWatermark(BaseExecutableComponentModel<?> model, Object watermark1, Object watermark2) {
        try (DataWeaveCall call = call()) {
            String scriptText = "com::mulesoft::connectivity::Runtime::executeTriggerCompareWatermark(trigger, arg1, arg2)";
            var result = call.bind("trigger", model)
                             .bind("arg1", watermark1)
                             .bind("arg2", watermark2)
                             .write(scriptText);
            // The written result is parsed as text. Anything that is not a plain integer string
            // raises a NumberFormatException.
            return Integer.parseInt(result.toString());
        }
    }

    @Deprecated(since = "1.4.0")
    public Serializable getInitialWatermark(BaseConnectionProviderModel connectionProviderModel,
                                            Object connectionInfo, BaseExecutableComponentModel<?> model, Object parameters) {
        return this.getInitialWatermark(Connection.of(connectionProviderModel, connectionInfo), model, parameters);
    }

    /**
     * Obtains the trigger's initial watermark in serialized form.
     */
    public Serializable getInitialWatermark(Connection<?> connection, BaseExecutableComponentModel<?> model, Object parameters) {
        // Serialization happens inside the script. The written value is cast to Serializable, and
        // any other type raises a ClassCastException.
        try (DataWeaveCall call = call()) {
            String scriptText =
                    """
                            com::mulesoft::connectivity::Runtime::serializeObject(
                              com::mulesoft::connectivity::Runtime::getInitialWatermark(trigger, parameters, connection))""";
            return (Serializable) call.bind("connection", connection)
                                      .bind("trigger", model)
                                      .bind("parameters", parameters).write(scriptText);
        }
    }

    /**
     * Executes a value provider
     *
     * @param connectionProviderModel the connection provider model
     * @param connectionInfo          the connection parameters
     * @param valueProviderModel      the value provider model
     * @param parameters              the input parameters for the value provider
     * @return The result of the value provider execution
     */
    @Deprecated(since = "1.4.0")
    public OperationResult<Page<ProvidedValue>> executeValueProvider(ConnectionProviderModel connectionProviderModel,
                                                                     Object connectionInfo, ValueProviderModel valueProviderModel, Object parameters) {
        return this.executeValueProvider(Connection.of(connectionProviderModel, connectionInfo), valueProviderModel, parameters);
    }

    /**
     * Executes a value provider
     *
     * @param connection         the connection
     * @param valueProviderModel the value provider model
     * @param parameters         the input parameters for the value provider
     * @return The result of the value provider execution
     */
    public OperationResult<Page<ProvidedValue>> executeValueProvider(Connection<?> connection,
                                                                     ValueProviderModel valueProviderModel,
                                                                     Object parameters) {
        try (DataWeaveCall call = call()) {
            boolean isPaginated = valueProviderModel.isPaginated();
            // The paginated flag picks both the script and the page builder below, so the two
            // choices must stay paired.
            String script = isPaginated ?
                    """
                            com::mulesoft::connectivity::Runtime::executePaginatedValueProvider(valueProvider, parameters, connection)""" :
                    """
                            com::mulesoft::connectivity::Runtime::executeValueProvider(valueProvider, parameters, connection)""";
            // Failed results are not mapped into pages, and only the page builder touches the
            // Content.
            return intoOperationResult(
                    call.bind("connection", connection)
                        .bind("valueProvider", valueProviderModel)
                        .bind("parameters", parameters)
                        .execute(script))
                    .map(isPaginated ? VALUE_PROVIDER_TO_PAGE_PAGINATED : VALUE_PROVIDER_TO_PAGE);
        }
    }

    /**
     * Executes a next page value provider operation in a paging scenario
     *
     * @param connectionProviderModel the connection provider model
     * @param connectionInfo          the connection parameters
     * @param valueProviderModel      the value provider model
     * @param nextPageData            the data needed to fetch the next page
     * @return The result of the operation execution, containing the next page
     */
    @Deprecated(since = "1.4.0")
    public OperationResult<Page<ProvidedValue>> executeValueProviderNextPage(ConnectionProviderModel connectionProviderModel,
                                                                             Object connectionInfo, ValueProviderModel valueProviderModel, Object nextPageData) {
        return this.executeValueProviderNextPage(Connection.of(connectionProviderModel, connectionInfo), valueProviderModel, nextPageData);
    }

    /**
     * Executes a next page value provider operation in a paging scenario
     *
     * @param connection         the connection
     * @param valueProviderModel the value provider model
     * @param nextPageData       the data needed to fetch the next page
     * @return The result of the operation execution, containing the next page
     */
    public OperationResult<Page<ProvidedValue>> executeValueProviderNextPage(Connection<?> connection,
                                                                             ValueProviderModel valueProviderModel,
                                                                             Object nextPageData) {
        try (DataWeaveCall call = call()) {
            // As with operations, nextPageData must be a Map, and its "args" entry becomes the
            // parameters.
            Object parameters = ((Map<?, ?>) nextPageData).get("args");
            String scriptText =
                    """
                            com::mulesoft::connectivity::Runtime::executePaginatedValueProviderNextPage(valueProvider, parameters, connection)""";
            // A next-page result is always built with the paginated page builder, whatever
            // isPaginated returns.
            return intoOperationResult(
                    call.bind("connection", connection)
                        .bind("valueProvider", valueProviderModel)
                        .bind("parameters", parameters)
                        .execute(scriptText))
                    .map(VALUE_PROVIDER_TO_PAGE_PAGINATED);
        }
    }

    /**
     * Executes a metadata provider
     *
     * @param connectionProviderModel the connection provider model
     * @param connectionInfo          the connection parameters
     * @param metadataProviderModel   the metadata provider model
     * @param parameters              the input parameters for the metadata provider
     * @return The result of the metadata provider execution
     */
    public OperationResult<DWType> executeMetadataProvider(ConnectionProviderModel connectionProviderModel,
                                                           Object connectionInfo,
                                                           MetadataProviderModel metadataProviderModel, Object parameters) {
        return this.executeMetadataProvider(Connection.of(connectionProviderModel, connectionInfo), metadataProviderModel, parameters);
    }

    /**
     * Executes a metadata provider
     *
     * @param connection            the connection
     * @param metadataProviderModel the metadata provider model
     * @param parameters            the input parameters for the metadata provider
     * @return The result of the metadata provider execution
     */
    public OperationResult<DWType> executeMetadataProvider(Connection<?> connection,
                                                           MetadataProviderModel metadataProviderModel, Object parameters) {
        try (DataWeaveCall call = call()) {
            String scriptText =
                    """
                            com::mulesoft::connectivity::Runtime::executeMetadataProvider(metadataProvider, parameters, connection)""";
            // The metadata result value must be a Map describing the type. Extended types inside
            // it are resolved by asking the engine to infer them, and the inferred value is cast
            // to TypeType.
            return intoOperationResult(
                    call.bind("connection", connection)
                        .bind("metadataProvider", metadataProviderModel)
                        .bind("parameters", parameters)
                        .execute(scriptText))
                    .map(o -> TypeUtils.resolveWeaveType(extendedType -> ((TypeType) dataWeaveEngine.inferTypeOf(extendedType).get())
                            .getType(), (Map<?, ?>) o.get()));
        }
    }

    /**
     * Extracts the result value and closes the originating live value.
     */
    private static DataWeaveLiveValue resolveValue(DataWeaveLiveValue result) {
        // The value is taken before 'result' is closed. Reversing these steps would evaluate
        // against a closed live value.
        DataWeaveLiveValue value = result.execute("result.value");
        result.close();
        return value;
    }

    /**
     * Rejects both an absent and an empty model reference. Callers that use it inside error
     * messages can therefore throw this exception instead of their own.
     */
    static String getModelReference(Model model) {
        return model.getModelReference().filter(Predicate.not(String::isEmpty))
                    .orElseThrow(() -> new IllegalStateException("Model must have a valid selector set as model reference"));
    }

    /**
     * Content::get runs first through compose. Here the page builder is told the values are not
     * paginated.
     */
    private static final Function<Content, ? extends Page<ProvidedValue>> VALUE_PROVIDER_TO_PAGE = EagerPage.<ProvidedValue>factory()
            .getBuilderFunction(false, ProvidedValue::fromData).compose(Content::get);

    /**
     * Same as VALUE_PROVIDER_TO_PAGE, except that the builder is told the values are paginated.
     */
    private static final Function<Content, ? extends Page<ProvidedValue>> VALUE_PROVIDER_TO_PAGE_PAGINATED = EagerPage.<ProvidedValue>factory()
            .getBuilderFunction(true, ProvidedValue::fromData).compose(Content::get);

    private static OperationResult<Content> intoOperationResult(DataWeaveLiveValue liveValue) {
        // Only a Boolean true counts as success. False, null or any non-Boolean value becomes a
        // failure.
        Object isSuccess = liveValue.run("result.success");
        if (isSuccess instanceof Boolean && (Boolean) isSuccess) {
            return OperationResult.success(new Content(liveValue.execute("result.value")));
        } else {
            // The live value stays open here, so the error can be read from it later through
            // LazyResultError.
            return OperationResult.failure(new LazyResultError(liveValue));
        }
    }

    DataWeaveCall call() {
        // Every call gets a new DataWeaveCall with this interpreter's config and engine. It is
        // also handed this method, so it can obtain further calls built the same way.
        return new DataWeaveCall(config, dataWeaveEngine, this::call);
    }

}
