// Stand-in for the host server's queue item; a plain holder of the public fields the module and its processors read and write.
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {

    /** Payload: the agent's JSON text, a JSON text or an org.json JSONObject (listener queues). */
    public Object queueData;
    /** Dispatch code read by the processor (agent data 560-567, listener operations 0-8). */
    public int queueDataType;
    /** Unique name of the item (spool file name of the real host). */
    public String fileName;
    /** Time the item was posted, epoch millis. */
    public Long postTime;
    /** Customer of the item; the queue worker binds it as the thread's customer (default customer when null). */
    public Long customerID;
    /** Agent data only: the computer that posted it. */
    public Long resourceId;
    /** Agent data only: the agent's action (actionToCall). */
    public String operationValue;
    /** Agent data only: true for items posted by an agent. */
    public boolean isAgentQueue;
    /** Agent data only: real path of the servlet context. */
    public String servletContextPath;
    /** Agent data only: the normalised request URI. */
    public String requestURI;
    /** Agent data only: content type of the posted body. */
    public String contentType;

    @Override
    public String toString() {
        return "DCQueueData[type=" + queueDataType + ", fileName=" + fileName + ", customerID=" + customerID
                + ", resourceId=" + resourceId + "]";
    }
}
