/*
 * Runs as a thread that binds a server socket and accepts inbound connections one at a time,
 * binding to every local address when the configured ip is empty. For each connection it reads the
 * first TuxBuffer under a five-second socket timeout and takes the remote domain name from that
 * buffer's header. It resolves that name through the TuxedoManager singleton. A known domain is
 * handed the socket together with the already-read buffer; an empty read or an unknown domain
 * closes the socket.
 */
package tmax.jtc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import tmax.common.util.logging.Journal;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxInputStream;

public class TuxedoLocalListener extends Thread {
	private String ip;
	private int portno;
	private Journal logger;
	private int logging = 0;
	private int loggingStart = 0;
	private int loggingEnd = Integer.MAX_VALUE;
	private String localDomainName;

	/**
	 * constructor
	 */
	public TuxedoLocalListener(String localDomainName, String ip, int portno, Journal logger, int logging,
			int loggingStart, int loggingEnd) {
		this.localDomainName = localDomainName;
		this.ip = ip;
		this.portno = portno;
		this.logger = logger;

		this.logging = logging;
		this.loggingStart = loggingStart;
		this.loggingEnd = loggingEnd;
	}

	/**
	 * listen run() method
	 */
	public void run() {
		logger.info("start local listen");

		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket();
		} catch (IOException e) {
			logger.info("fail create server socket", e);
			return;
		}

		SocketAddress endpoint = null;
		// An empty string selects the wildcard address, so the port is opened on every local
		// interface.
		if (ip.equals("")) {
			endpoint = new InetSocketAddress(portno);
		} else {
			endpoint = new InetSocketAddress(ip, portno);
		}

		try {
			serverSocket.bind(endpoint);
		} catch (IOException e) {
			logger.info("fail create server socket", e);

			try {
				serverSocket.close();
			} catch (IOException e1) {

			}
			return;
		}

		// The interrupt flag is checked only after an accept returns and that connection is
		// handled, so a thread blocked in accept keeps waiting until the next connection arrives.
		do {
			Socket socket = null;
			TuxInputStream input = null;

			try {
				logger.info("start local accept");
				socket = serverSocket.accept();
				// A peer that sends nothing within 5000 ms makes the first read throw a timeout
				// IOException, which the catch below handles by closing the socket.
				socket.setSoTimeout(5000);
				logger.info("return local accept " + socket);
				input = new TuxInputStream(localDomainName, socket.getInputStream(), logging, loggingStart, loggingEnd);
				logger.info("start local read ");

				TuxBuffer rcvBuffer = input.read();
				// Inside a do-while, continue jumps to the interrupt check and then back to
				// accept.
				if (rcvBuffer == null) {
					logger.info("fail create accept socket");
					socket.close();
					continue;
				}

				String remoteDomainName = rcvBuffer.getHeader().getDomain();

				// Domains not configured in the manager are rejected here, so only known remote
				// domains receive inbound sockets.
				TuxedoRemoteDomain targetDomain = TuxedoManager.getManager().getDomain(remoteDomainName);

				// if not permitted, close connection and leave this process
				if (targetDomain == null) {
					logger.info("securty error. not permitted remote domain = " + remoteDomainName);
					socket.close();
					continue;
				}

				logger.info("try accept " + remoteDomainName);
				// put accepted connection to
				// remote domain inbound process list.
				targetDomain.reserveAcceptedSocket(socket, rcvBuffer);

			} catch (IOException e) {
				logger.info("fail create accept socket", e);

				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e1) {
					}
				}
			}
		} while (!Thread.currentThread().isInterrupted());

		logger.info("end local listen");
	}
}
