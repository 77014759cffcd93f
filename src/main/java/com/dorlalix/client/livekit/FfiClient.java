package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import livekit.proto.FfiProto;

/**
 * Client for communicating with the LiveKit FFI library.
 * <p>
 * Handles the C-ABI communication:
 * - livekit_ffi_initialize(callback) - Initialize the library with event callback
 * - livekit_ffi_request(data, len, &res_ptr, &res_len) -> handle - Send command
 * - livekit_ffi_drop_handle(handle) - Release a handle
 * - livekit_ffi_dispose() - Shutdown the library
 * 
 * Events are received via the registered callback function.
 */
public final class FfiClient {
    private static FfiClient instance;
    
    private final LiveKitFfi ffi;
    private final ConcurrentLinkedQueue<FfiProto.FfiEvent> eventQueue = new ConcurrentLinkedQueue<>();
    /**
     * Held in a field so the JNA callback object stays reachable for as long as native code may
     * call it.
     */
    private final LiveKitFfi.FfiCallbackFn callback;
    private boolean initialized = false;
    
    private FfiClient(LiveKitFfi ffi) {
        this.ffi = ffi;
        
        // Initialize callback
        this.callback = (Pointer data, long len) -> {
            // A null pointer or a non-positive length carries no event and is ignored.
            if (data == null || len <= 0) {
                return;
            }
            
            try {
                // Deserialize FfiEvent from native memory
                byte[] eventData = data.getByteArray(0, (int) len);
                FfiProto.FfiEvent event = FfiProto.FfiEvent.parseFrom(eventData);
                // The callback runs on a native thread, so events are only queued here and are
                // handled by whichever thread calls pollEvents.
                eventQueue.add(event);
            } catch (Exception e) {
                DorlaLixClient.LOGGER.error("Failed to parse FfiEvent ({} bytes)", len, e);
            }
        };
    }
    
    /**
     * Initialize the LiveKit FFI client.
     * Must be called before any other operations.
     */
    public static synchronized boolean initialize() {
        // A second call after a successful initialize does nothing and reports success.
        if (instance != null && instance.initialized) {
            return true;
        }
        
        try {
            // On Linux, steer libva to its null driver before the native
            // library starts, unless the user already set LIBVA_DRIVER_NAME.
            maybeDisableLinuxVaapi();

            // Load the native library
            LiveKitFfi ffi = NativeLoader.load();
            instance = new FfiClient(ffi);
            
            // Initialize with callback
            ffi.livekit_ffi_initialize(instance.callback, false, "java-dorlalix", "0.3.0");
            // Set only after livekit_ffi_initialize returns without throwing, so request keeps
            // refusing calls if initialization fails.
            instance.initialized = true;
            
            DorlaLixClient.LOGGER.info("LiveKit FFI initialized");
            return true;
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Failed to initialize LiveKit FFI", e);
            return false;
        }
    }
    
    /**
     * Set LIBVA_DRIVER_NAME=null on Linux so libwebrtc does not use VAAPI
     * and falls back to software video encoding.
     * <p>
     * setenv is called without overwrite, so a LIBVA_DRIVER_NAME the user
     * already set is left alone.
     */
    private static void maybeDisableLinuxVaapi() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Matches "linux" and other names containing "nix"; other systems leave the environment
        // unchanged.
        if (!os.contains("nux") && !os.contains("nix")) {
            return;
        }
        try {
            int rc = LibcEnv.INSTANCE.setenv("LIBVA_DRIVER_NAME", "null", 0);
            // Re-read the env var after the write so the log shows what
            // the environment now actually holds, not what we wrote.
            String effective = LibcEnv.INSTANCE.getenv("LIBVA_DRIVER_NAME");
            DorlaLixClient.LOGGER.info(
                    "[LinuxVAAPI] software video encode enforced to avoid libwebrtc VAAPI crash (LIBVA_DRIVER_NAME={}, setenv rc={}) — set LIBVA_DRIVER_NAME yourself to opt back into hardware accel",
                    effective, rc);
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[LinuxVAAPI] could not set LIBVA_DRIVER_NAME: {}", t.toString());
        }
    }

    /** libc setenv/getenv via JNA, acting on this process's environment. */
    private interface LibcEnv extends Library {
        LibcEnv INSTANCE = Native.load("c", LibcEnv.class);

        int setenv(String name, String value, int overwrite);
        String getenv(String name);
    }

    public static FfiClient get() {
        return instance;
    }
    
    public static boolean isInitialized() {
        return instance != null && instance.initialized;
    }
    
    /**
     * Send a request and get the response synchronously.
     * The request is serialized to protobuf bytes and passed to the FFI.
     */
    public FfiProto.FfiResponse request(FfiProto.FfiRequest request) {
        if (!initialized) {
            throw new IllegalStateException("FfiClient not initialized");
        }
        
        // Serialize request to protobuf bytes
        byte[] requestBytes = request.toByteArray();
        
        // Prepare response pointers
        PointerByReference resPtr = new PointerByReference();
        LongByReference resLen = new LongByReference();
        
        // Call FFI - returns a handle
        long bufferHandle = ffi.livekit_ffi_request(requestBytes, requestBytes.length, resPtr, resLen);
        
        // Zero is the invalid handle; there is no buffer to drop in that case.
        if (bufferHandle == 0) {
            throw new RuntimeException("livekit_ffi_request returned INVALID_HANDLE");
        }
        
        try {
            // Get response data
            Pointer responseData = resPtr.getValue();
            int responseLen = (int) resLen.getValue();
            
            if (responseData == null || responseLen <= 0) {
                throw new RuntimeException("Empty response from livekit_ffi_request");
            }
            
            // Deserialize response
            byte[] bytes = responseData.getByteArray(0, responseLen);
            return FfiProto.FfiResponse.parseFrom(bytes);
            
        } catch (Exception e) {
            // Also wraps the empty-response error thrown above, so callers see one exception type.
            throw new RuntimeException("Failed to deserialize FfiResponse", e);
        } finally {
            // Always release the buffer handle
            ffi.livekit_ffi_drop_handle(bufferHandle);
        }
    }
    
    /**
     * Drop (release) a native handle. A zero handle is ignored.
     */
    public void dropHandle(long handleId) {
        if (handleId != 0) {
            ffi.livekit_ffi_drop_handle(handleId);
        }
    }
    
    /**
     * Poll for pending events from the callback queue.
     */
    public Iterable<FfiProto.FfiEvent> pollEvents() {
        List<FfiProto.FfiEvent> events = new ArrayList<>();
        FfiProto.FfiEvent event;
        // Drains only the events queued so far; events added while draining may be returned now or
        // on the next call.
        while ((event = eventQueue.poll()) != null) {
            events.add(event);
        }
        return events;
    }
    
    /**
     * Check if there are pending events.
     */
    public boolean hasPendingEvents() {
        return !eventQueue.isEmpty();
    }
    
    /**
     * Get the current event queue depth.
     */
    public int getQueueDepth() {
        return eventQueue.size();
    }
    
    /**
     * Shutdown the LiveKit FFI client.
     */
    public static synchronized void dispose() {
        if (instance != null && instance.initialized) {
            try {
                instance.ffi.livekit_ffi_dispose();
                DorlaLixClient.LOGGER.info("LiveKit FFI disposed");
            } catch (Exception e) {
                DorlaLixClient.LOGGER.error("Error disposing LiveKit FFI", e);
            }
            // Initialized is cleared and the instance released even if dispose throws, so a later
            // initialize loads a new client.
            instance.initialized = false;
            instance = null;
        }
    }
}
