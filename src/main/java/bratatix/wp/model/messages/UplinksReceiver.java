package bratatix.wp.model.messages;

/**
 * 
 * Interface for objects receiving uplinks from other objects
 * 
 */


public interface UplinksReceiver {

    /**
     * Receives each uplink passed on by a sender. The interface sets no rule on threads or null.
     */
    public void receiveUplink(PSUplink uplink);

}
