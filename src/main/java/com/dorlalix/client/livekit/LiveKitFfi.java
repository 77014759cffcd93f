package com.dorlalix.client.livekit;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA binding to the LiveKit FFI native library ({@code livekit_ffi}).
 *
 * <p>Loaded by {@link NativeLoader} from the absolute path of the extracted
 * library; {@link FfiClient} is the only caller. Requests and events are
 * protobuf-encoded byte buffers, so the C ABI is just these four functions.
 *
 * <p>{@code size_t} and {@code FfiHandleId} (a 64-bit unsigned id) map to
 * Java {@code long}; every supported platform is 64-bit.
 */
public interface LiveKitFfi extends Library {

    /**
     * Event callback registered with {@link #livekit_ffi_initialize}. Native code calls it on its
     * own threads with one serialized {@code FfiEvent}; the buffer is only valid during the call,
     * so it must be copied before returning.
     */
    interface FfiCallbackFn extends Callback {
        /**
         * len is the byte count of the serialized event. It arrives as long because size_t maps to
         * long on the supported 64-bit platforms.
         */
        void invoke(Pointer data, long len);
    }

    /**
     * Start the library and register the event callback.
     *
     * @param callback    receives every serialized FfiEvent; the caller must keep it reachable
     * @param captureLogs whether native log records are forwarded as events
     * @param sdk         name of the calling SDK, reported to the server
     * @param sdkVersion  version of the calling SDK
     */
    void livekit_ffi_initialize(FfiCallbackFn callback, boolean captureLogs,
                                String sdk, String sdkVersion);

    /**
     * Send one serialized FfiRequest. The serialized FfiResponse is left in native memory and
     * described by {@code resPtr}/{@code resLen}.
     *
     * @return the handle that owns the response buffer (release it with
     *         {@link #livekit_ffi_drop_handle}), or 0 if the request was not handled
     */
    long livekit_ffi_request(byte[] data, long len, PointerByReference resPtr, LongByReference resLen);

    /**
     * Release a handle (a response buffer or any native object handle).
     *
     * @return a C {@code bool} (one byte): non-zero if the handle existed
     */
    byte livekit_ffi_drop_handle(long handleId);

    /** Shut the library down; no other call may follow. */
    void livekit_ffi_dispose();
}
