/*
 * Starts one example host for the whole class and checks, over HTTP, its corporate-boundary
 * listings and role checks. The tests share that host and its database, so rows added by one test
 * remain for the others. get and values wrap the host calls: values turns one field of every
 * element of a listed array into a string like "[a, b]" for a single comparison.
 */
package com.me.smp.dlp.api.v1.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostTestSupport;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example host's start job and the corporate-boundary catalogue jobs, over HTTP. */
public class CorpBoundaryJobsTest {

    private static ExampleHost host;

    @BeforeClass
    public static void start() throws Exception {
        host = HostTestSupport.startHost();
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    private static HttpResponse<String> get(String path, String user) throws Exception {
        return HostTestSupport.call(host, "GET", "/api/" + path, user, null, null);
    }

    @Test
    public void startedHostServesTheApiAndRefusesAUserWithoutTheRole() throws Exception {
        // No user is passed here, and the request succeeds, whereas "reader" below is refused with
        // 403.
        HttpResponse<String> browsers = get("dlp/corpboundary/browsers", null);
        assertEquals(200, browsers.statusCode());
        JSONArray list = new JSONObject(browsers.body()).getJSONArray("browsers");
        assertTrue(list.toString().contains("\"browserName\":\"Google Chrome\""));

        // reader lacks All_Managed_Computer, which the consent settings need
        assertEquals(403, get("dlp/settings/consent-settings/1", "reader").statusCode());
    }

    @Test
    public void catalogueListsShowWhatTheTablesHoldForTheCustomer() throws Exception {
        CorpBoundaryUtil util = new CorpBoundaryUtil();
        // Customer 1 gets one entry of each kind, while the extra web domain belongs to customer 2
        // and must not appear in the listing.
        util.addDLPWebDomain(List.of("intranet.example"), 1L);
        util.addDLPEmailDomain(List.of("mail.example"), 1L);
        util.addDLPNetworkPrinter(List.of("\\\\printsrv\\floor2"), 1L);
        util.addDLPWebDomain(List.of("other-customer.example"), 2L);
        // The device row is inserted directly with SQL, customer 1, because the utility is not
        // used for devices here.
        HostTestSupport.exec("INSERT INTO \"DCMDeviceInstance\" (\"DEVICE_INSTANCE_ID\", \"DEVICE_INSTANCE_PATH\", \"DEVICE_DETAILS_TYPE_ID\", \"DEVICE_TYPE_ID\", \"CUSTOMER_ID\") VALUES (7, 'USB\\DISK_1', 37, 37, 1)");

        assertEquals("[intranet.example]", values(get("dlp/corpboundary/webdomains", null), "webdomains", "webdomainVal"));
        assertEquals("[mail.example]", values(get("dlp/corpboundary/emaildomains", null), "emaildomains", "emailDomainVal"));
        // The Java literal stands for \\printsrv\floor2, and the listing must return those
        // backslashes unchanged.
        assertEquals("[\\\\printsrv\\floor2]", values(get("dlp/corpboundary/networkprinters", null), "networkprinters", "printerName"));
        assertEquals("[USB\\DISK_1]", values(get("dlp/corpboundary/devices", null), "devices", "deviceInstancePath"));
    }

    @Test
    public void postedProductIsRegisteredAndListed() throws Exception {
        HttpResponse<String> added = HostTestSupport.call(host, "POST", "/api/dlp/corpboundary/products", null,
                "application/products.v1+json", "{\"products\":{\"productName\":\"Ledger Pro\",\"vendorName\":\"Acme\"}}");
        assertEquals(200, added.statusCode());
        // The id in the POST response must be positive, and the listing entry is matched against
        // it.
        long productId = new JSONObject(added.body()).getJSONObject("products").getLong("productID");
        assertTrue(productId > 0);

        JSONArray products = new JSONObject(get("dlp/corpboundary/products", null).body()).getJSONArray("products");
        // Taken from the end of the list, so the check relies on the new product being listed
        // last.
        JSONObject listed = products.getJSONObject(products.length() - 1);
        assertEquals(productId, listed.getLong("productID"));
        assertEquals("Ledger Pro", listed.getString("productName"));
        assertEquals("Acme", listed.getString("vendorName"));
    }

    private static String values(HttpResponse<String> response, String key, String field) {
        // On any status other than 200 the assertion fails with the response body as its message.
        assertEquals(response.body(), 200, response.statusCode());
        JSONArray array = new JSONObject(response.body()).getJSONArray(key);
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < array.length(); i++) {
            out.append(i > 0 ? ", " : "").append(array.getJSONObject(i).get(field));
        }
        return out.append("]").toString();
    }
}
