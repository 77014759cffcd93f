package com.dorlalix.client.capture;

/**
 * A host microphone that can be selected as a capture source.
 * {@code id} is the JavaSound mixer name used to open the line;
 * {@code index} is positional.
 */
public record MicDevice(int index, String name, String id) {}
