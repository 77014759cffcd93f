/* Stand-in for the LiveKit FFI native library (not LiveKit's code): it keeps the event callback and
 * handles no request, so the mod's media layer starts but no room, track or media ever exists. */
#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>

typedef void (*ffi_callback)(const uint8_t *data, size_t len);

static ffi_callback event_callback;

void livekit_ffi_initialize(ffi_callback callback, bool capture_logs, const char *sdk, const char *sdk_version) {
    event_callback = callback;
}

/* Every request gets 0, the invalid handle, and no response buffer. */
uint64_t livekit_ffi_request(const uint8_t *data, size_t len, const uint8_t **res_ptr, size_t *res_len) {
    *res_ptr = NULL;
    *res_len = 0;
    return 0;
}

/* No handle is ever given out, so none exists to release. */
bool livekit_ffi_drop_handle(uint64_t handle) {
    return false;
}

void livekit_ffi_dispose(void) {
    event_callback = NULL;
}
