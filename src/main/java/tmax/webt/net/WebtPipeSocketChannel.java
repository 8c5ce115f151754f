/*
 * Implements a SocketChannel on top of a PipeSocket that is built around this channel in the
 * constructor. Single-buffer reads and writes, blocking mode, closing and the file-descriptor
 * lookup are all handed to that PipeSocket by casting the field. Connecting happens in one call,
 * so no connect is ever reported as pending. Scatter and gather I/O throw EOFException, and the
 * option, address, bind and shutdown methods return null.
 */
package tmax.webt.net;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

public class WebtPipeSocketChannel extends SocketChannel {
	private Socket sock;

	public WebtPipeSocketChannel(SelectorProvider provider) {
		super(provider);
		try {
			sock = new PipeSocket(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Socket socket() {
		return sock;
	}

	public boolean isConnected() {
		return sock.isConnected();
	}

	public boolean isConnectionPending() {
		return false;
	}

	/**
	 * Socket.connect returns only once the connection is made or has failed, so true can be
	 * reported straight away.
	 */
	public boolean connect(SocketAddress remote) throws IOException {
		sock.connect(remote);
		return true;
	}

	public boolean finishConnect() throws IOException {
		return true;
	}

	public int read(ByteBuffer dst) throws IOException {
		// The cast holds because the constructor is the only place that assigns sock.
		return ((PipeSocket)sock).read(dst);
	}

	public long read(ByteBuffer[] dsts, int offset, int length)
			throws IOException {
			throw new EOFException();
	}

	public int write(ByteBuffer src) throws IOException {
		return ((PipeSocket)sock).write(src); 
	}

	public long write(ByteBuffer[] srcs, int offset, int length)
			throws IOException {
			throw new EOFException();
	}

	/**
	 * Closing the channel closes the wrapped socket too.
	 */
	protected void implCloseSelectableChannel() throws IOException {
		this.sock.close();
	}

	protected void implConfigureBlocking(boolean block) throws IOException {
		((PipeSocket)sock).setBlocking(block);
	}
	
	public int getFileDescriptor() {
		return ((PipeSocket)sock).getFileDescriptor();
	}

	// Don't use

	public SocketChannel shutdownInput() throws IOException {
		return null;
	}

	public SocketChannel shutdownOutput() throws IOException {
		return null;
	}

	public <T> T getOption(SocketOption<T> name) throws IOException {
		return null;
	}

	public <T> SocketChannel setOption(SocketOption<T> name, T value)
			throws IOException {
		return null;
	}

	public SocketChannel bind(SocketAddress local) throws IOException {
		return null;
	}

	public SocketAddress getLocalAddress() throws IOException {
		return null;
	}

	public SocketAddress getRemoteAddress() throws IOException {
		return null;
	}

	public Set<SocketOption<?>> supportedOptions() {
		return null;
	}

}
