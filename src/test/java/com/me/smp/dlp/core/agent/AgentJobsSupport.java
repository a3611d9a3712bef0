package com.me.smp.dlp.core.agent;

import static org.junit.Assert.assertEquals;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.net.http.HttpResponse;

import org.json.JSONObject;

/** Shared steps of the agent-data and listener job tests: policies made over REST, and waiting for the queues. */
public final class AgentJobsSupport {

    private AgentJobsSupport() {
    }

    /**
     * The custom group's policy made through the module's REST API (no leak-prevention action), after
     * the host's pending computer events; returns its id.
     */
    public static Long addPolicy(ExampleHost host, Long cg, long dataGroup, boolean mail) throws Exception {
        // Waits first so the custom group's computer events are handled before the policy targets
        // it.
        idle();
        HttpResponse<String> p = HostTestSupport.call(host, "POST", "/api/dlp/deployment/policies", null, "application/policyDetails.v1+json",
                "{\"policy\":{\"resourceID\":" + cg + ",\"name\":\"P" + cg + "\",\"mailNotify\":" + mail + ",\"classificationIDs\":[" + dataGroup + "],"
                + "\"screenCaptureAction\":10,\"emailAction\":10,\"fileAccessAction\":10,\"fileUploadAction\":10,\"usbTransferAction\":10,"
                + "\"printAction\":10,\"watermarkEnabled\":false,\"watermarkText\":\"\",\"autoOverride\":false,\"autoClassify\":false,"
                + "\"previewPaneRestriction\":false,\"guestBrowserRestriction\":false,\"incognitoBrowserRestriction\":false,"
                + "\"clipboardRestriction\":false,\"passwordFileRestriction\":false}}");
        // The response body is the failure message, so a refused policy shows the server's reason.
        assertEquals(p.body(), 200, p.statusCode());
        // Waits again so the deployment is done before the caller posts agent data.
        idle();
        return new JSONObject(p.body()).getJSONObject("policy").getLong("policyID");
    }

    /** Waits until the scheduler's async tasks and the queues are drained (each may feed the other). */
    public static void idle() throws Exception {
        // Three rounds, since work finished in one can queue more for the other. Each wait is
        // capped at 10 seconds.
        for (int i = 0; i < 3; i++) {
            ApiFactoryProvider.getSchedulerAPI().awaitAsyncIdle(10000);
            DCQueueHandler.awaitIdle(10000);
        }
    }
}
