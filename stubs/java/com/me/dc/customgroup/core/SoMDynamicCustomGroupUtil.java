// Stand-in for the host server's dynamic custom-group checks; answers per group whether its target computers can be computed from the host tables.
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMDynamicCustomGroupUtil {

    private static final Logger LOGGER = Logger.getLogger(SoMDynamicCustomGroupUtil.class.getName());

    /**
     * For each given id that is a custom group: Boolean.TRUE when the group's target computers can be computed.
     * In this host every group, dynamic ones included, keeps its members as CustomGroupMemberRel rows (no criteria
     * the console cannot show), so every existing group maps to TRUE; ids that are not custom groups are left out.
     */
    public static Map checkDynamicCGContainsNonVisibleCriteria(List<Long> customGroupIds) {
        Map<Long, Boolean> result = new HashMap<>();
        if (customGroupIds == null || customGroupIds.isEmpty()) {
            return result;
        }
        try {
            Iterator it = SyMUtil.getPersistence().get("CustomGroup",
                    new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupIds.toArray(), 8)).getRows("CustomGroup");
            while (it.hasNext()) {
                result.put((Long) ((Row) it.next()).get("RESOURCE_ID"), Boolean.TRUE);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot read custom groups " + customGroupIds, e);
        }
        return result;
    }
}
