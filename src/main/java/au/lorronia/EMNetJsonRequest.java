/*
 * Specialises EMDataRequest for JSON replies. The response stream is parsed by an EMJsonParser
 * into maps, lists and strings, and ParseDidEnd turns the parsed value into the final result
 * before RequestDidEnd hands it to the registered handler. Behaviour is set either through the
 * deprecated constructor and overridable hooks (ExtraBackgroundProcess, OnItemParsed) or through
 * chained setters that install listeners taking their place. Parse errors raised inside the parser
 * are captured and rethrown from ReadRequestStream, and request errors are kept so the handler and
 * background listener can see them. Every constructor sends a JSON Content-Type header.
 */
package au.lorronia;

import au.quatetia.EMException;

import java.io.InputStream;
import java.util.HashMap;

/**
 *
 * @param <ResultT> The type of data that will be returned for this request
 * @see EMDataRequest
 */
public class EMNetJsonRequest<ResultT, RequestT> extends EMDataRequest<ResultT, RequestT> {

    private final EMJsonParser __parser;
    private boolean __newData = true;
    private IRequesCompleted<ResultT, RequestT> __extraBackgroundListener;
    private EMJsonParser.EMIParseEvent __parseEventListener;

    /**
     * Set by the parser's error callback; while it is set, ReadRequestStream throws it instead of
     * returning data.
     */
    private Exception __parseError;
    /**
     * Latest error from ParseDidEnd or SaveError; GetError reads it for the handler and the
     * background listener.
     */
    private EMException __requestError;

    /**
     * Loads a new data request in which raw bytes will be converted into Objects during execution.
     * @param url Request remote endpoint
     */
    public EMNetJsonRequest(final String url) {
        super(url);

        // The callback reads __parseEventListener at each item, so a listener set later through
        // _OnItemParsed still takes the place of OnItemParsed.
        __parser = new EMJsonParser(__item -> {
            if (EMNetJsonRequest.this.__parseEventListener != null) {
                EMNetJsonRequest.this.__parseEventListener._OnItemParsed(__item);
                return;
            }
            EMNetJsonRequest.this.OnItemParsed(__item);
        },
                error -> {
                    EMNetJsonRequest.this.__parseError = error;
                }

        );

        __requestHeaders.put("Content-Type", "application/json;  charset=utf-8");

    }

    @Deprecated
    public EMNetJsonRequest(final String url, final HashMap<String, ?> params, final Object identifier, final boolean newData,
                            final EMIRequestResultHandler handler) {
        super(url);

        __parser = new EMJsonParser(
                __item -> {
                    if (EMNetJsonRequest.this.__parseEventListener != null) {
                        EMNetJsonRequest.this.__parseEventListener._OnItemParsed(__item);
                        return;
                    }
                    EMNetJsonRequest.this.OnItemParsed(__item);
                },
                error -> {
                    EMNetJsonRequest.this.__parseError = error;
                }
        );

        __requestHeaders.put("Content-Type", "application/json;  charset=utf-8");

        if (params != null) {
            __defaultParams.putAll(params);
        }

        __identifier = identifier;

        // newData is only passed on to ExtraBackgroundProcess; the _DoInBackground path does not
        // receive it.
        __newData = newData;

        __delegate = handler;

    }

    public EMNetJsonRequest(final String url, final boolean useRawServer) {
        super(url, useRawServer);

        __parser = new EMJsonParser(
                __item -> {
                    if (EMNetJsonRequest.this.__parseEventListener != null) {
                        EMNetJsonRequest.this.__parseEventListener._OnItemParsed(__item);
                        return;
                    }
                    EMNetJsonRequest.this.OnItemParsed(__item);
                },

                error -> {
                    EMNetJsonRequest.this.__parseError = error;
                }

        );

        __requestHeaders.put("Content-Type", "application/json;  charset=utf-8");

    }

    public EMNetJsonRequest<ResultT, RequestT> _SetIdentifier(Object identifier) {
        __identifier = identifier;
        return this;
    }

    @Override
    public EMNetJsonRequest<ResultT, RequestT> _SetCallback(EMIRequestResultHandler<ResultT> handler) {
        __delegate = handler;
        return this;
    }

    @Override
    protected RequestT ReadRequestStream(final InputStream STREAM, int size) throws Exception {

        // The parser catches its own exceptions and returns null, so the stored error is checked
        // to turn that null back into a failure.
        final Object data = __parser.ParseStream(STREAM);

        if (__parseError != null) {
            throw __parseError;
        }

        return (RequestT) data;
    }

    @Override
    protected final ResultT ParseDidEnd(final RequestT data, final EMException error) throws Exception {

        ResultT result;

        __requestError = error;

        // A _DoInBackground listener takes precedence and is cleared after one use, so a second
        // run of the same object falls back to ExtraBackgroundProcess.
        if (this.__extraBackgroundListener != null) {
            result = this.__extraBackgroundListener._DoInBackground(data, __identifier, this.GetError());
            this.__extraBackgroundListener = null;
        } else {
            result = ExtraBackgroundProcess(data, __identifier, __newData);
        }

        return result;
    }

    @Override
    protected void SaveError(EMException e) {
        // Errors saved by EMDataRequest, such as a failed ParseDidEnd, stand where GetError reads.
        super.SaveError(e);
        __requestError = e;
    }

    private EMException GetError() {
        return this.__requestError;
    }

    @Deprecated
    public final EMException _GetError() {
        return this.GetError();
    }

    @Override
    protected void RequestDidEnd(final ResultT data) {
        if (__delegate != null) {
            try {
                // If the handler throws, it is called a second time with null data and the thrown
                // exception as the error.
                __delegate.RequestEnd(__identifier, data, this.GetError());
            } catch (Exception e) {
                e.printStackTrace();
                __delegate.RequestEnd(__identifier, null, e);
            }
        }

        // Cleared after delivery, so a later completion on this object reaches no handler unless
        // _SetCallback is called again.
        __delegate = null;
        __identifier = null;
    }

    @Deprecated
    protected ResultT ExtraBackgroundProcess(final RequestT jsonObject, Object identifier, boolean newDataRequested) throws Exception {
        // By default the parsed value passes through unchanged as the result, via an unchecked
        // cast.
        return (ResultT) jsonObject;
    }

    @Deprecated
    protected void OnItemParsed(final HashMap<String, Object> obj) throws Exception {

    }

    public interface IRequesCompleted<ResultT, RequestT> {
        ResultT _DoInBackground(final RequestT result, Object identifier, final EMException error) throws Exception;
    }

    /**
     * Chainable; the listener receives the parsed data, the identifier and the current error, and
     * its return value becomes the result.
     */
    public EMNetJsonRequest<ResultT, RequestT> _DoInBackground(final IRequesCompleted<ResultT, RequestT> listener) {
        this.__extraBackgroundListener = listener;
        return this;
    }

    public EMNetJsonRequest<ResultT, RequestT> _OnItemParsed(final EMJsonParser.EMIParseEvent listener) {
        this.__parseEventListener = listener;
        return this;
    }

}
