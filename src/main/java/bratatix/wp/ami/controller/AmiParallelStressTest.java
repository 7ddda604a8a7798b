/*
 * An AMI test that keeps sending a list of outbound messages from a second thread while the
 * inherited test sequence runs. run() raises a shared flag, starts the sender, runs the base test
 * on the calling thread and lowers the flag when that returns. The sender loops over its list
 * until the flag drops or, when "repeat" is set, until that many passes are done.
 */
package bratatix.wp.ami.controller;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONObject;

import bratatix.utils.JsonUtils;
import bratatix.wp.ami.model.AMIMessage;

public class AmiParallelStressTest extends AMITest {
    public static final String JSON_KEY_REPEAT_COUNT = "repeat";
    public static final String JSON_KEY_STRESS_MESSAGES = "stressMessages";
        
    protected List<AMIMessage> stressMessages;
    /**
     * When this is null the sender has no pass limit and stops only when the base test ends.
     */
    private Integer repeat;
    /**
     * Shared between the test thread and the sender thread, so it is atomic.
     */
    private AtomicBoolean runParallelThread = new AtomicBoolean(false);

    public AmiParallelStressTest(FANTestController fanController, JSONObject json, int endpoint) {
        super(fanController, json, endpoint);
        repeat = JsonUtils.getIntIfExists(json, JSON_KEY_REPEAT_COUNT);
        
        stressMessages = new LinkedList<AMIMessage>();
        loadFromJson(json, stressMessages, JSON_KEY_STRESS_MESSAGES);
    }
    
    @Override
    public UUTestResult run() {
        Thread stressThread = new Thread(new Runnable() {          
            
            @Override
            public void run() {
                runStress();
            }
        });
        // Set before the sender starts, so a base test that ends first still stops it.
        runParallelThread.set(true);
        stressThread.start();
        
        UUTestResult res =  super.run();
        // The sender is not joined, so it may still be partway through a pass when this returns.
        runParallelThread.set(false);
        return res;
    }
    
    public void runStress() {
        int count = 0;
        boolean continueCount = true;
        if (repeat != null) count = repeat.intValue();
        
        // The flag is checked once per pass, so a stop takes effect only after the whole list has
        // been sent.
        while (runParallelThread.get()) {
            for(AMIMessage msg: stressMessages) {
                if (msg.getDirection() == AMIMessage.Direction.out) {
                    fanController.sendAmiMessage(msg, fan, endpoint);
                } else {
                    System.err.println("Stress thread can only send messages");
                }
            }
            
            // If Count limit is defined break when 0 is reached
            continueCount = true;
            // With repeat=3 the count goes 3→2→1→0 and the loop ends after the third pass. With
            // repeat set to 0 or less, one pass still runs, because the check comes after sending.
            if(repeat != null)
                if(--count <= 0)
                    continueCount = false;
            
            // Only ever cleared here, so a stop request made by run() cannot be overwritten with true.
            if (!continueCount)
                runParallelThread.set(false);
        }
    }
}
