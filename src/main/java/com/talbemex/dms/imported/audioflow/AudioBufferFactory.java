/*
 * Implementations supply AudioBufferBase objects through newInstance, the only method here.
 */
package com.talbemex.dms.imported.audioflow;

/**
 * Makes the buffers an AudioFlow circulates.
 */
public interface AudioBufferFactory {
    AudioBufferBase newInstance();
}
