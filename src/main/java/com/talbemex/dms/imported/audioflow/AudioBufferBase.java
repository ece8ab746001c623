/*
 * Stores a channel count and buffer size, both fixed at construction; subclasses supply the
 * underlying data array through getArray.
 */
package com.talbemex.dms.imported.audioflow;

/**
 * Base class for audio buffer data.
 * 
 */
abstract public class AudioBufferBase {

		private int bufferSize;
		private int numChannels;
		
		/**
		 * Takes the channel count first, then the size, and stores both without checking them.
		 */
		public AudioBufferBase(int numChannels, int bufferSize) {
			this.numChannels = numChannels;
			this.bufferSize = bufferSize;
		}
		
		abstract public Object getArray();
		public int getBufferSize() {
			return bufferSize;
		}
		public int getNumChannels() {
			return numChannels;
		}
	}
