// Stand-in for the host server's custom-group access service; decides which custom groups a login may use (role and custom-group tables of the host) and lists them.
package com.me.smp.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.smp.common.api.v1.model.helpermodel.CustomGroupBean;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.examplehost.HostSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

/**
 * Custom-group access follows the scope model of {@link RBCAQueryProvider}: a login with the role
 * All_Managed_Computer reaches every custom group, any other login the groups its user created
 * (CustomGroupExtn.CREATED_BY). The module name (e.g. "EndpointDLP") and the read-only flag do not
 * change the answer in this model.
 */
public class SMPResourceService {

    private static final Logger LOGGER = Logger.getLogger(SMPResourceService.class.getName());

    public SMPResourceService() {
    }

    /**
     * Returns normally when the login may use the custom group. Throws DCAPIException: 400
     * INVALID_DATA when the id names no custom group, 401 UAC_UNAUTHORIZED when the group is out
     * of the login's scope, 500 INTERNAL_ERROR when the tables cannot be read.
     */
    public void isCGAccessible(Long loginId, Long customGroupId, String moduleName, boolean readOnly) throws DCAPIException {
        if (customGroupId == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "Custom group id is missing");
        }
        try {
            DataObject group = DataAccess.get("CustomGroup",
                    new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), customGroupId, QueryConstants.EQUAL));
            if (group.getRow("CustomGroup") == null) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA,
                        "Invalid custom group id " + customGroupId);
            }
            if (!getLoginIdBasedCGList(loginId, moduleName).contains(customGroupId)) {
                LOGGER.log(Level.INFO, "Login {0} refused custom group {1} ({2}, readOnly={3})",
                        new Object[]{loginId, customGroupId, moduleName, readOnly});
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
                        "dc.rest.authentication.unauthorized");
            }
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot check access of login " + loginId + " to custom group " + customGroupId, e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Cannot check access to the custom group");
        }
    }

    /** True when the login's account holds at least one of the roles. */
    public boolean isUserInRoleList(Long loginId, List<String> roleNames) {
        if (loginId == null || roleNames == null) {
            return false;
        }
        for (String roleName : roleNames) {
            if (DMUserHandler.isUserInRole(loginId, roleName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids of the custom groups in the login's scope (an ArrayList). An unreadable table gives
     * IllegalStateException.
     */
    public List<Long> getLoginIdBasedCGList(Long loginId, String moduleName) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"), true));
        query = RBCAQueryProvider.getRBCGQueryUsingCG(query, loginId);
        ArrayList<Long> groupIds = new ArrayList<>();
        try {
            Iterator rows = DataAccess.get(query).getRows("CustomGroup");
            while (rows.hasNext()) {
                groupIds.add((Long) ((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the custom groups of login " + loginId, e);
        }
        return groupIds;
    }

    /**
     * Custom groups of the current customer that the login may see, sorted by name.
     * <ul>
     * <li>{@code searchText}: part of the group name, any case (null or "" for all);</li>
     * <li>{@code start}, {@code limit}: the page (offset from 0; limit 0 = no limit);</li>
     * <li>{@code includeTechCgShare}: passed on to the scoping;</li>
     * <li>{@code policyType}: the policy type (Policy.POLICY_TYPE) that fetchCG refers to; null for
     * any type;</li>
     * <li>{@code fetchCG}: 0 every group; 1 or 4 only groups a policy of that type targets
     * (through its collection's filter); 2 only groups no such policy targets;</li>
     * <li>{@code isForView}: does not change the result.</li>
     * </ul>
     */
    public List<CustomGroupBean> getCustomGroupForUser(String searchText, Long loginId, long start, long limit,
            boolean includeTechCgShare, String policyType, int fetchCG, boolean isForView) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), HostSession.customerId(), QueryConstants.EQUAL);
        if (searchText != null && !searchText.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), "*" + searchText + "*", QueryConstants.LIKE, false));
        }
        if (fetchCG == 1 || fetchCG == 2 || fetchCG == 4) {
            SelectQuery targeted = new SelectQueryImpl(Table.getTable("FilterToCustomGroupRel"));
            targeted.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            targeted.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            targeted.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            targeted.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            if (policyType != null) {
                targeted.setCriteria(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
            }
            targeted.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID", "GROUP_RESOURCE_ID"));
            targeted.setDistinct(true);
            query.addJoin(new Join(Table.getTable("CustomGroup"), new DerivedTable("PolicyTargetGroups", targeted),
                    new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyTargetGroups", "GROUP_RESOURCE_ID"), null,
                    fetchCG == 2 ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL));
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
        if (start > 0 || limit > 0) {
            query.setRange(new Range((int) start, (int) limit));
        }
        query = RBCAQueryProvider.getRBCGQueryUsingCG(query, loginId, includeTechCgShare);
        List<CustomGroupBean> groups = new ArrayList<>();
        try {
            Iterator rows = DataAccess.get(query).getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                groups.add(new CustomGroupBean((Long) row.get("RESOURCE_ID"), (String) row.get("NAME")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list the custom groups of login " + loginId, e);
        }
        return groups;
    }
}
