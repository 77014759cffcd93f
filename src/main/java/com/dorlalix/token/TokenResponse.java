package com.dorlalix.token;

/**
 * Result of a token request — either contains a token or an error message.
 */
public record TokenResponse(String token, String serverUrl, String roomName,
                            int expiresIn, String error) {
    /** True if this response carries an error message. */
    public boolean hasError() {
        // Success is judged only by the error field. A success response may still carry null
        // fields if the backend sent JSON nulls.
        return error != null;
    }
}
