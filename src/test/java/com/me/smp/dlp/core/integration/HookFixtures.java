package com.me.smp.dlp.core.integration;

import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.net.http.HttpResponse;

/** Test data for the host-hook tests: SQL on the host database and DLP policies made over HTTP. */
public final class HookFixtures {

    private HookFixtures() {
    }

    /** A data group with no rule, made through the REST API; its id. */
    public static long dataGroup(ExampleHost host, String name) throws Exception {
        HttpResponse<String> dg = HostTestSupport.call(host, "POST", "/api/dlp/data-classification/data-group/data-group-details", null,
                "application/dataGroupDetail.v1+json", "{\"dataGroupDetail\":{\"dataGroupName\":\"" + name + "\",\"dataRuleDetails\":[]}}");
        return HostTestSupport.ok(dg).getJSONObject("dataGroupDetail").getLong("dataGroupId");
    }

    /**
     * Deploys a DLP policy to the custom group through the REST API (auto override on, USB blocked),
     * after the host's pending computer events; the policy id.
     */
    public static long policy(ExampleHost host, Long cg, long dataGroup) throws Exception {
        // Only the queues are awaited here, not the scheduler's async tasks as in
        // AgentJobsSupport.idle().
        DCQueueHandler.awaitIdle(10000);
        // Differs from AgentJobsSupport.addPolicy in usbTransferAction 2, autoOverride true and
        // mailNotify always false.
        HttpResponse<String> p = HostTestSupport.call(host, "POST", "/api/dlp/deployment/policies", null, "application/policyDetails.v1+json",
                "{\"policy\":{\"resourceID\":" + cg + ",\"name\":\"P" + cg + "\",\"mailNotify\":false,\"classificationIDs\":[" + dataGroup + "],"
                + "\"screenCaptureAction\":10,\"emailAction\":10,\"fileAccessAction\":10,\"fileUploadAction\":10,\"usbTransferAction\":2,"
                + "\"printAction\":10,\"watermarkEnabled\":false,\"watermarkText\":\"\",\"autoOverride\":true,\"autoClassify\":false,"
                + "\"previewPaneRestriction\":false,\"guestBrowserRestriction\":false,\"incognitoBrowserRestriction\":false,"
                + "\"clipboardRestriction\":false,\"passwordFileRestriction\":false}}");
        return HostTestSupport.ok(p).getJSONObject("policy").getLong("policyID");
    }

    /** Number of live (not deleted) collections targeting the custom group. */
    public static int liveCollections(Long cg) throws Exception {
        // Counts join rows, so a collection reached through two of the group's filters counts
        // twice.
        return HostTestSupport.rows("SELECT c.\"COLLECTION_ID\" FROM \"Collection\" c JOIN \"FilterToCollection\" f ON f.\"COLLECTION_ID\" = c.\"COLLECTION_ID\""
                + " JOIN \"FilterToCustomGroupRel\" g ON g.\"FILTER_ID\" = f.\"FILTER_ID\" WHERE g.\"GROUP_RESOURCE_ID\" = ? AND c.\"IS_DELETED\" = FALSE", cg).size();
    }

    /**
     * First PARAM_VALUE for the name, or null when there is none.
     */
    public static String sym(String name) throws Exception {
        return HostTestSupport.rows("SELECT \"PARAM_VALUE\" FROM \"SyMParameter\" WHERE \"PARAM_NAME\" = ?", name).stream().findFirst().orElse(null);
    }

    /**
     * Reads customer 1 only; null when the parameter is absent.
     */
    public static String customerParam(String name) throws Exception {
        return HostTestSupport.rows("SELECT \"PARAM_VALUE\" FROM \"CustomerParams\" WHERE \"CUSTOMER_ID\" = 1 AND \"PARAM_NAME\" = ?", name).stream().findFirst().orElse(null);
    }
}
