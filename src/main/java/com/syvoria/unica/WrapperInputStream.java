/*
 * Decouples reads from a blocking source. A filler thread started by the constructor copies the
 * source byte by byte into a queue of up to 80,000 bytes, and the read methods drain that queue
 * without waiting. When the source ends, throws, or the queue is full, the filler stops and marks
 * the stream failed; readers then get the bytes already queued, followed by an IOException.
 */
package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

class WrapperInputStream extends InputStream
{
	boolean closed;
	InputStream source;
	ArrayBlockingQueue<Byte> buffer = new ArrayBlockingQueue<Byte>(20*4000);
	Thread fillerThread;
	volatile boolean failed;

	@Override
	public int available() throws IOException
	{
		if(failed && buffer.size() <= 0)
			throw new IOException();
		return buffer.size();
	}

	@Override
	public void close() throws IOException
	{
		closed=true;
		source.close();
	}

	public WrapperInputStream(InputStream source)
	{
		this.source = source;
		fillerThread = new Thread()
		{
			public void run()
			{
				while(!closed)
				{
					try
					{
						int b = WrapperInputStream.this.source.read();
						if( b == -1)
						{
							//The socket is broken
							closed = true;
							failed = true;
							break;
						}
						buffer.add((byte)b);
						
					}
					catch (IOException ex)
					{
						closed=true;
						failed = true;
						break;
					}
					catch (IllegalStateException ex)
					{
						closed=true;
						failed = true;
						break;
					}
				}
			}
		};
		fillerThread.start();
	}

	@Override
	public int read() throws IOException
	{
		// The bytes queued before the source failed are delivered first.
		if(failed && buffer.size() <= 0)
			throw new IOException();
		// An empty queue returns -1 at once, so while the source is still open, -1 means no byte
		// yet rather than end of stream.
		if(buffer.size() <= 0)
			return -1;
		return buffer.poll() & 0xFF;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException
	{
		if(failed && this.buffer.size() <= 0)
			throw new IOException();

		if(this.buffer.size() <= 0)
			return -1;

		// Copies at most what is queued: a count of 10 with 4 bytes queued returns 4.
		int toput = Math.min(count, this.buffer.size());

		for(int t=0; t < toput; t++)
			buffer[offset+t] = this.buffer.poll();
		return toput;
	}
}
