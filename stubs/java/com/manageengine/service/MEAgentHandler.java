// Stand-in for the host server's application-agent registry; records each add-on agent's status and target customers as system parameters in the host's SyMParameter table.
package com.manageengine.service;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registry of the server's application agents (one per add-on, e.g. "EndpointDLP"). The host's
 * add-on framework ({@code SecurityAddonHandlerUtil.updateAddOnStatus}) registers an agent with
 * its status and target customers; the module reads it back. An agent is stored as the system
 * parameter {@value #AGENT_PARAM_PREFIX}&lt;name&gt; (a JSON text); the names of all registered
 * agents as the comma-separated parameter {@value #AGENT_NAMES_PARAM}.
 * <p>Glue: {@link #registerMeApplicationAgent(String, int, Collection)} and
 * {@link #getMeApplicationAgentNames()}.
 */
public final class MEAgentHandler {

    private static final Logger LOGGER = Logger.getLogger(MEAgentHandler.class.getName());
    private static final MEAgentHandler INSTANCE = new MEAgentHandler();

    public static final String AGENT_PARAM_PREFIX = "MEApplicationAgent_";
    public static final String AGENT_NAMES_PARAM = "MEApplicationAgents";

    private MEAgentHandler() {
    }

    public static MEAgentHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The agent, or null when none is registered under the name: {@code NAME} (String),
     * {@code STATUS} (Integer; 1 or 2 = enabled, 0 = disabled) and {@code TARGET} (array of
     * {@code {"TENANT_REF_ID": Long}}, one per customer).
     */
    public JSONObject getMeApplicationAgentByName(String name) {
        if (name == null) {
            return null;
        }
        String stored;
        try {
            stored = SyMUtil.getSyMParameterFromDB(AGENT_PARAM_PREFIX + name);
        } catch (SyMException e) {
            LOGGER.log(Level.WARNING, "Cannot read the application agent " + name, e);
            return null;
        }
        if (stored == null) {
            return null;
        }
        // Parsed numbers come back as the smallest fitting type; the typed copy gives the types the
        // readers cast to (Integer status, Long tenant ids).
        JSONObject parsed = new JSONObject(stored);
        JSONObject agent = new JSONObject();
        agent.put("NAME", parsed.getString("NAME"));
        agent.put("STATUS", Integer.valueOf(parsed.getInt("STATUS")));
        JSONArray target = new JSONArray();
        JSONArray parsedTarget = parsed.optJSONArray("TARGET");
        if (parsedTarget != null) {
            for (int i = 0; i < parsedTarget.length(); i++) {
                JSONObject tenant = new JSONObject();
                tenant.put("TENANT_REF_ID", Long.valueOf(parsedTarget.getJSONObject(i).getLong("TENANT_REF_ID")));
                target.put(tenant);
            }
        }
        agent.put("TARGET", target);
        return agent;
    }

    /** Glue: registers (or replaces) the agent with its status and target customers. */
    public synchronized void registerMeApplicationAgent(String name, int status, Collection<Long> tenantIds) throws SyMException {
        if (name == null || name.isEmpty() || name.contains(",")) {
            throw new IllegalArgumentException("Bad agent name: " + name);
        }
        JSONObject agent = new JSONObject();
        agent.put("NAME", name);
        agent.put("STATUS", status);
        JSONArray target = new JSONArray();
        if (tenantIds != null) {
            for (Long tenantId : tenantIds) {
                target.put(new JSONObject().put("TENANT_REF_ID", tenantId));
            }
        }
        agent.put("TARGET", target);
        SyMUtil.updateSyMParameter(AGENT_PARAM_PREFIX + name, agent.toString());
        List<String> names = getMeApplicationAgentNames();
        if (!names.contains(name)) {
            names.add(name);
            SyMUtil.updateSyMParameter(AGENT_NAMES_PARAM, String.join(",", names));
        }
        LOGGER.log(Level.INFO, "Registered application agent {0}", agent);
    }

    /** Glue: the names of the registered agents, in registration order. */
    public List<String> getMeApplicationAgentNames() throws SyMException {
        List<String> names = new ArrayList<>();
        String stored = SyMUtil.getSyMParameterFromDB(AGENT_NAMES_PARAM);
        if (stored != null) {
            for (String name : stored.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }
}
