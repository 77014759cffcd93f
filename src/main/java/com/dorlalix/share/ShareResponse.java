package com.dorlalix.share;

/**
 * Result of a share request: the access code, viewer URL and expiry, or an error message.
 */
public record ShareResponse(String code, String viewerUrl, long expiresAtEpochMillis, String error) {}
