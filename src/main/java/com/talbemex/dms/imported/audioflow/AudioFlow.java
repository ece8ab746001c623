package com.talbemex.dms.imported.audioflow;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Interface for a buffer flow manager for audio buffers. This consists of two LinkedBlockingQueue lists that 
 * initially hold some number of audio buffers in one list (ready) but whose elements are then cycled back and 
 * forth between the two lists (ready/waiting) so no real memory allocation is needed. Each of the operations 
 * on their respective lists that occur as the buffers are used are either guaranteed to complete quickly if 
 * there are ready buffers or to be able to complete actively waiting for new buffers to become available.
 * 
 * The standard usage of this is a Producer handles obtaining an empty buffer (getBuffer()), populating it 
 * with data and then putting the buffer on the waiting list (putBuffer()) so that it will eventually be 
 * picked up by a Consumer. Once the Consumer handles the data, it 'returns' it to the ready list (returnBuffer())
 * where it is again eligable to be used by the Producer again. 
 * 
 * The case opposite this, where the Consumer is producing buffers and the Producer uses them, can easily be 
 * dealt with by exchanging the roles of the consumer and producer interfaces provided here. 
 * 
 * 
 *
 */
public class AudioFlow {

	/**
	 * Buffers move between these two unbounded queues and are never created or freed after
	 * construction. A buffer held by a caller is in neither queue, so ready + waiting can be less
	 * than numBuffers. For example, with 4 buffers, 1 being filled and 2 waiting, ready is 1.
	 */
	private LinkedBlockingQueue<AudioBufferBase> ready;
	private LinkedBlockingQueue<AudioBufferBase> waiting;
	private int numBuffers;
	private Producer producer;
	private Consumer consumer;

	public class Consumer {

		public AudioBufferBase dequeueBuffer() throws InterruptedException {
			// Blocks until the producer puts a buffer, and throws InterruptedException if the
			// thread is interrupted while waiting.
			return waiting.take();
		}
		public AudioBufferBase peek() {
			// Returns null when nothing is waiting and leaves the buffer in the queue.
			return waiting.peek();
		}
		public void returnBuffer(AudioBufferBase buffer) {
			// There is no duplicate check, so returning the same buffer twice lets it be handed
			// out twice. A null buffer throws NullPointerException.
			ready.add(buffer);
		}
	}

	public class Producer {

		public AudioBufferBase getBuffer() {
			// Does not wait: returns null at once when no ready buffer is available, so callers
			// must handle null.
			return ready.poll();
		}

		public void putBuffer(AudioBufferBase buffer) {
			waiting.add(buffer);
		}
	}

	/**
	 * 
	 * @param numBuffers Number of buffer elements to maintain total, all are initially in ready list
	 * @param factory	Method for each element to allocate the data buffers that they will contain to be passed through.
	 */
	public AudioFlow(int numBuffers, AudioBufferFactory factory) {
		// The inner objects only touch the queues when called, so creating them before the queues
		// exist is harmless.
		producer = this.new Producer();
		consumer = this.new Consumer();

		this.numBuffers = numBuffers;
		this.ready = new LinkedBlockingQueue<AudioBufferBase>();
		// The factory is called exactly numBuffers times; zero or a negative count leaves the
		// ready list empty.
		for (int i = 0; i < this.numBuffers; i++)
			ready.add(factory.newInstance());

		this.waiting = new LinkedBlockingQueue<AudioBufferBase>();
	}

	/**
	 * return all waiting buffers to the ready list (usually after a flush of
	 * audio device of the Consumer)
	 * 
	 */
	public void flush() {
		// Only queued buffers move back; a buffer already dequeued by the consumer stays out until
		// returned.
		waiting.drainTo(ready);
	}

	public Consumer getConsumerInterface() {return consumer;}

	public int getNumBuffers() {
		return numBuffers;
	}

	public int getNumReadyBuffers() {
		return ready.size();
	}

	public int getNumWaitingBuffers() {
		return waiting.size();
	}

	public Producer getProducerInterface() {return producer;}
}
