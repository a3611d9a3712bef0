package com.me.smp.dlp.core.integration;

import static org.junit.Assert.assertEquals;

import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.smp.examplehost.ExampleHost;
import com.me.smp.examplehost.HostDb;
import com.me.smp.examplehost.HostTestSupport;

import java.net.http.HttpResponse;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Test data for the issue-9 tests (host hooks): SQL on the host database and DLP policies made over HTTP. */
public final class HookFixtures {

    private HookFixtures() {
    }

    /** A data group with no rule, made through the REST API; its id. */
    public static long dataGroup(ExampleHost host, String name) throws Exception {
        HttpResponse<String> dg = HostTestSupport.call(host, "POST", "/api/dlp/data-classification/data-group/data-group-details", null,
                "application/dataGroupDetail.v1+json", "{\"dataGroupDetail\":{\"dataGroupName\":\"" + name + "\",\"dataRuleDetails\":[]}}");
        assertEquals(dg.body(), 200, dg.statusCode());
        return new JSONObject(dg.body()).getJSONObject("dataGroupDetail").getLong("dataGroupId");
    }

    /**
     * Deploys a DLP policy to the custom group through the REST API (auto override on, USB blocked),
     * after the host's pending computer events; the policy id.
     */
    public static long policy(ExampleHost host, Long cg, long dataGroup) throws Exception {
        DCQueueHandler.awaitIdle(10000);
        HttpResponse<String> p = HostTestSupport.call(host, "POST", "/api/dlp/deployment/policies", null, "application/policyDetails.v1+json",
                "{\"policy\":{\"resourceID\":" + cg + ",\"name\":\"P" + cg + "\",\"mailNotify\":false,\"classificationIDs\":[" + dataGroup + "],"
                + "\"screenCaptureAction\":10,\"emailAction\":10,\"fileAccessAction\":10,\"fileUploadAction\":10,\"usbTransferAction\":2,"
                + "\"printAction\":10,\"watermarkEnabled\":false,\"watermarkText\":\"\",\"autoOverride\":true,\"autoClassify\":false,"
                + "\"previewPaneRestriction\":false,\"guestBrowserRestriction\":false,\"incognitoBrowserRestriction\":false,"
                + "\"clipboardRestriction\":false,\"passwordFileRestriction\":false}}");
        assertEquals(p.body(), 200, p.statusCode());
        return new JSONObject(p.body()).getJSONObject("policy").getLong("policyID");
    }

    /** First column of each row. */
    public static List<Object> values(String query, Object... args) throws Exception {
        return HostDb.withConnection(false, c -> {
            try (PreparedStatement st = c.prepareStatement(query)) {
                for (int i = 0; i < args.length; i++) {
                    st.setObject(i + 1, args[i]);
                }
                try (ResultSet rs = st.executeQuery()) {
                    List<Object> out = new ArrayList<>();
                    while (rs.next()) {
                        out.add(rs.getObject(1));
                    }
                    return out;
                }
            }
        });
    }

    /** The single value of the query, or null when there is no row. */
    public static Object value(String query, Object... args) throws Exception {
        List<Object> v = values(query, args);
        return v.isEmpty() ? null : v.get(0);
    }

    public static void sql(String statement, Object... args) throws Exception {
        HostDb.withConnection(true, c -> {
            try (PreparedStatement st = c.prepareStatement(statement)) {
                for (int i = 0; i < args.length; i++) {
                    st.setObject(i + 1, args[i]);
                }
                return st.executeUpdate();
            }
        });
    }

    /** Number of live (not deleted) collections targeting the custom group. */
    public static int liveCollections(Long cg) throws Exception {
        return values("SELECT c.\"COLLECTION_ID\" FROM \"Collection\" c JOIN \"FilterToCollection\" f ON f.\"COLLECTION_ID\" = c.\"COLLECTION_ID\""
                + " JOIN \"FilterToCustomGroupRel\" g ON g.\"FILTER_ID\" = f.\"FILTER_ID\" WHERE g.\"GROUP_RESOURCE_ID\" = ? AND c.\"IS_DELETED\" = FALSE", cg).size();
    }

    public static String sym(String name) throws Exception {
        return (String) value("SELECT \"PARAM_VALUE\" FROM \"SyMParameter\" WHERE \"PARAM_NAME\" = ?", name);
    }

    public static String customerParam(String name) throws Exception {
        return (String) value("SELECT \"PARAM_VALUE\" FROM \"CustomerParams\" WHERE \"CUSTOMER_ID\" = 1 AND \"PARAM_NAME\" = ?", name);
    }
}
