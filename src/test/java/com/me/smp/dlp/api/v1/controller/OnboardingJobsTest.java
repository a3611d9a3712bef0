/*
 * Checks the per-user onboarding flags served by the dashboard endpoints. A fresh admin starts
 * with onboarding open and no step done. Creating a data group as admin sets dataRuleCreated and
 * hides the occurrence hint for admin alone. A PUT that closes onboarding is echoed and then read
 * back for admin, while reader is left untouched. The second test shows that the new-product
 * redirect flag is true while the promotion parameter is off, and afterwards follows each user's
 * own stored value. Host and classification rows are set up once per class, so both tests share
 * that state.
 */
package com.me.smp.dlp.api.v1.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The per-user onboarding flags over HTTP through the example host: onboard status, the new-product
 * redirect and the first-data-group hint, each kept as the signed-in user's host user parameter.
 */
public class OnboardingJobsTest {

    /**
     * Base path of the dashboard API; the onboarding and redirect paths are appended to it.
     */
    private static final String DASHBOARD = "/api/dlp/dashboard/";

    private static ExampleHost host;

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
        // Seeds the classification rows the data-group calls below rely on; it follows startHost
        // in the same setup.
        ClassificationTestRows.insert();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /**
     * Issues a GET as the given user and fails with the body as the message unless the status is
     * 200; otherwise returns the named top-level object of the JSON response.
     */
    private static JSONObject get(String path, String user, String key) throws Exception {
        HttpResponse<String> response = HostTestSupport.call(host, "GET", path, user, null, null);
        assertEquals(response.body(), 200, response.statusCode());
        return new JSONObject(response.body()).getJSONObject(key);
    }

    /**
     * Reads the data-group status flag for a user without checking the HTTP status, so a failed
     * call surfaces as a JSON parse or missing-key error instead.
     */
    private static boolean showOccurrenceInfo(String user) throws Exception {
        HttpResponse<String> response = HostTestSupport.call(host, "GET", ClassificationTestRows.DG + "status", user, null, null);
        return new JSONObject(response.body()).getBoolean("showOccurrenceInfo");
    }

    @Test
    public void onboardingFlagsAreKeptPerUser() throws Exception {
        // For a fresh user, onboarding reads as still open (true): no rule, deployment or tuning
        // step is done and no agent is installed.
        JSONObject fresh = get(DASHBOARD + "onboard-statuses/1", "admin", "onboardStatus");
        assertTrue(fresh.getBoolean("onboardstatus"));
        assertFalse(fresh.getBoolean("dataRuleCreated") || fresh.getBoolean("policyDeployed") || fresh.getBoolean("policyTuning"));
        assertFalse(fresh.getBoolean("agentInstalled"));
        assertTrue(showOccurrenceInfo("admin"));

        // Creating a data group as admin is the step that sets dataRuleCreated and hides the
        // occurrence hint, but only for admin; reader's flags stay at their defaults.
        assertEquals(200, ClassificationTestRows.sendGroup(host, "POST", "data-group-details", "admin",
                "{\"dataGroupName\":\"First\",\"dataRuleDetails\":[{\"dataRuleId\":101}]}").statusCode());
        assertTrue(get(DASHBOARD + "onboard-statuses/1", "admin", "onboardStatus").getBoolean("dataRuleCreated"));
        assertFalse(showOccurrenceInfo("admin"));
        assertFalse(get(DASHBOARD + "onboard-statuses/1", "reader", "onboardStatus").getBoolean("dataRuleCreated"));
        assertTrue(showOccurrenceInfo("reader"));

        String status = "{\"onboardStatus\":{\"id\":1,\"onboardstatus\":false}}";
        // The PUT with the versioned media type echoes the request body, and the state read back
        // equals the sent onboardStatus object, while reader still sees onboarding open.
        HttpResponse<String> done = HostTestSupport.call(host, "PUT", DASHBOARD + "onboard-statuses/1", "admin", "application/getOnBoardStatus.v1+json", status);
        assertTrue(done.body(), new JSONObject(status).similar(new JSONObject(done.body())));
        JSONObject onboarded = get(DASHBOARD + "onboard-statuses/1", "admin", "onboardStatus");
        assertTrue(onboarded.toString(), new JSONObject(status).getJSONObject("onboardStatus").similar(onboarded));
        assertTrue(get(DASHBOARD + "onboard-statuses/1", "reader", "onboardStatus").getBoolean("onboardstatus"));
        // Only status id 1 exists, and a request for id 2 is answered with 500 rather than 404.
        assertEquals("only id 1 exists", 500, HostTestSupport.call(host, "GET", DASHBOARD + "onboard-statuses/2", null, null, null).statusCode());
    }

    @Test
    public void newProductRedirectFollowsThePromotionAndTheUsersFlag() throws Exception {
        // With the promotion parameter unset the redirect flag reads true; turning the parameter
        // on flips it to false until a user stores a value of their own.
        assertTrue("promotion off", get(DASHBOARD + "redirect-info", "admin", "redirectDetail").getBoolean("newProductOnboardStatus"));
        // This is a host-wide parameter, so it stays on for anything that runs later in this
        // class.
        DlpParamUtil.updateDlpParameter("enableDlpPromotion", "true");
        assertFalse(get(DASHBOARD + "redirect-info", "admin", "redirectDetail").getBoolean("newProductOnboardStatus"));

        String body = "{\"redirectDetail\":{\"newProductOnboardStatus\":true}}";
        // Storing true as admin is echoed back and kept for admin only; reader still gets false.
        HttpResponse<String> put = HostTestSupport.call(host, "PUT", DASHBOARD + "redirect-info", "admin", "application/getRedirectInfo.v1+json", body);
        assertTrue(put.body(), new JSONObject(body).similar(new JSONObject(put.body())));
        assertTrue(get(DASHBOARD + "redirect-info", "admin", "redirectDetail").getBoolean("newProductOnboardStatus"));
        assertFalse(get(DASHBOARD + "redirect-info", "reader", "redirectDetail").getBoolean("newProductOnboardStatus"));
    }
}
