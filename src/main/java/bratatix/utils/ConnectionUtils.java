package bratatix.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectionUtils {
	
	/**
	 * True only if a TCP connect finishes within the timeout. Any IOException, including an
	 * unresolvable host, gives false.
	 */
	public static boolean isReachable(String addr, int openPort, int timeOutMillis) {
	    // Any Open port on other machine
	    // openPort =  22 - ssh, 80 or 443 - webserver, 25 - mailserver etc.
	    try {
	        // The socket is closed at once, so only the connection handshake is tested.
	        try (Socket soc = new Socket()) {
	            soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
	        }
	        return true;
	    } catch (IOException ex) {
	        return false;
	    }
	}
}
