/*
 * Listener interface with separate callbacks for image and audio results, each receiving one
 * metadata dictionary.
 */
package com.talbemex.dms.readers;

/**
 * Receives the metadata of every processed image frame or audio buffer of a capture reader, on the
 * main thread.
 */
public interface StatusListenerInterface {
    void onImageOperationComplete(DataDictionary metadata);

    void onAudioOperationComplete(DataDictionary metadata);
}
