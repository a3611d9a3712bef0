// Stand-in for the host server's policy meta updater; stamps the modification time and user on the host's Policy row.
package com.me.smp.common.collections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.me.smp.examplehost.HostDb;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPPolicyDataProviderCore {

    private static final Logger LOGGER = Logger.getLogger(SMPPolicyDataProviderCore.class.getName());

    public SMPPolicyDataProviderCore() {
    }

    /**
     * Sets Policy.MODIFIED_TIME and MODIFIED_BY of the policy (a null value leaves that column as it
     * is). A database failure throws IllegalStateException with the cause.
     */
    public void updatePolicyMeta(Long policyId, Long modifiedTime, Long modifiedBy) {
        if (policyId == null || (modifiedTime == null && modifiedBy == null)) {
            return;
        }
        UpdateQuery update = new UpdateQueryImpl("Policy");
        if (modifiedTime != null) {
            update.setUpdateColumn("MODIFIED_TIME", modifiedTime);
        }
        if (modifiedBy != null) {
            update.setUpdateColumn("MODIFIED_BY", modifiedBy);
        }
        update.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyId, QueryConstants.EQUAL));
        try {
            int rows = HostDb.getPersistence().update(update);
            LOGGER.log(Level.FINE, "Policy {0} meta updated ({1} row)", new Object[]{policyId, rows});
        } catch (Exception e) {
            throw new IllegalStateException("Cannot update the meta of policy " + policyId, e);
        }
    }
}
