/*
 * Drives a client through connect, send, close and reconnect cycles, blocking on the first
 * reconnection but not the second, with sleeps to let each step run.
 */
import java.net.URI;
import java.net.URISyntaxException;

public class ReconnectClientExample {

	public static void main( String[] args ) throws URISyntaxException, InterruptedException {
		ExampleClient c = new ExampleClient( new URI( "ws://localhost:8887" ));
		c.connectBlocking();
		
		c.send( "hi" );
		Thread.sleep(10);
		c.closeBlocking();
		c.reconnectBlocking();
		c.send( "it's" );
		Thread.sleep(10000);

		c.closeBlocking();
		c.reconnect(); //we won't wait on reconnection this time
		Thread.sleep(100);
		
		c.send( "me" );
		Thread.sleep(100);
		c.closeBlocking();
		
	}

}
