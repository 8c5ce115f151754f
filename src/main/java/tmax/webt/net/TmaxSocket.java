/*
 * Builds sockets to local server processes, preferring pipe sockets on non-Windows hosts. The
 * static block checks the OS name once; getWebtSocket then asks createPipeSocket for a pipe and
 * falls back to TCP when that returns null. The TMM and CLH getters always open pipes at fixed or
 * numbered paths.
 */
package tmax.webt.net;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

import tmax.webt.WebtIOException;

public class TmaxSocket {
    private static boolean pipeSupported;

    static {
        String OS = System.getProperty("os.name");
        pipeSupported = !(OS.startsWith("Windows"));
    }

    private static final String webtPipePath =
        File.separator + "path" +
        File.separator + "cllrcad";

    private static final String tmmPipePath =
        File.separator + "path" +
        File.separator + "tmmd";

    /**
     * The quoted literal is followed by a zero-padded number, so clhno 5 formats as clhd005 and
     * 123 as clhd123.
     */
    private static DecimalFormat tmaxPathFormat = new DecimalFormat("'clhd'000");

    public static Socket getWebtSocket(String address, int port) throws IOException{
	Socket socket = null;

	if (pipeSupported){
	    socket = createPipeSocket(address, port);
	}
	
	// Null means pipes are unsupported or the address is not this host, so connect over TCP
	// instead.
	if (socket == null){
	    InetAddress iadr = InetAddress.getByName(address);
	    return new Socket(iadr, port);
	}
	else {
	    return socket;
	}
    }

    /**
     * Returns a pipe socket when the address refers to the local host,
     * otherwise null.
     */
    public static Socket createPipeSocket(String address, int port)
	throws IOException{
	if (address.equals("127.0.0.1") || address.equals("localhost")){
	    return (Socket)new PipeSocket(webtPipePath,address,port);
	}
	else{
	    // Also matches this machine's own IP text or host name; a failed local-host lookup throws
	    // rather than returning null.
	    InetAddress localAddr = InetAddress.getLocalHost();
	    String addr1 = localAddr.getHostAddress();
	    String addr2 = localAddr.getHostName();

	    if (address.equals(addr1) || address.equals(addr2)){
		return (Socket)new PipeSocket(webtPipePath,address,port);
	    }
	    else {
		return null;
	    }
	}
    }

    public static Socket getTMMSocket() throws UnknownHostException, IOException, 
	WebtIOException{
	
	return (Socket)new PipeSocket(tmmPipePath);
    }

    public static Socket getCLHSocket(int clhno) throws UnknownHostException, IOException, 
	WebtIOException{
	
	String path = File.separator + "path" + 
	    File.separator + tmaxPathFormat.format(clhno);

	return (Socket)new PipeSocket(path);
    }
    
}
