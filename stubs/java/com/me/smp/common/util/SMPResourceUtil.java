// Stand-in for the host server's custom-group helpers; reads a group's details and member computers from the host tables Resource, CustomGroup, CustomGroupExtn, CustomGroupMemberRel and Computer.
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Membership of every group category is read from CustomGroupMemberRel (the host keeps the members
 * of dynamic groups there as well), so the category argument does not change the member list.
 * A lookup that cannot reach the database throws IllegalStateException with the cause.
 */
public class SMPResourceUtil {

    public SMPResourceUtil() {
    }

    /**
     * Member computers of the custom group (ascending ids): members with a Computer row whose
     * OS_PLATFORM is one of the platforms (any platform for null), of the customer when one is given.
     */
    public List<Long> getComputersForCG(Long customGroupID, Integer cgCategory, List<Integer> platforms, Long customerID) {
        List<Long> computers = new ArrayList<>();
        if (customGroupID == null) {
            return computers;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        query.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupID, QueryConstants.EQUAL);
        if (platforms != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platforms.toArray(), QueryConstants.IN));
        }
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn("Resource", "RESOURCE_ID"), true));
        try {
            Iterator rows = DataAccess.get(query).getRows("Resource");
            while (rows.hasNext()) {
                Long id = (Long) ((Row) rows.next()).get("RESOURCE_ID");
                if (!computers.contains(id)) {
                    computers.add(id);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the computers of custom group " + customGroupID, e);
        }
        return computers;
    }

    /**
     * The group's details, keyed by column name: the Resource columns (RESOURCE_ID, NAME,
     * CUSTOMER_ID, ...), the CustomGroup columns (GROUP_TYPE, GROUP_CATEGORY, MEMBERSHIP_TYPE, ...)
     * and, when present, the CustomGroupExtn columns (CREATED_BY, LAST_MODIFIED_BY, ...). Empty
     * when the id names no custom group.
     */
    public HashMap<String, Object> getGroupData(Long customGroupID) {
        HashMap<String, Object> data = new HashMap<>();
        if (customGroupID == null) {
            return data;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), customGroupID, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.addSelectColumn(Column.getColumn("CustomGroup", "*"));
        query.addSelectColumn(Column.getColumn("CustomGroupExtn", "*"));
        try {
            DataObject group = DataAccess.get(query);
            for (String table : new String[]{"CustomGroupExtn", "CustomGroup", "Resource"}) {
                Row row = group.getRow(table);
                if (row != null) {
                    for (Object column : row.getColumns()) {
                        data.put(column.toString(), row.get(column.toString()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read custom group " + customGroupID, e);
        }
        if (!data.containsKey("GROUP_CATEGORY")) {
            data.clear();
        }
        return data;
    }

    /** Resource.NAME of the custom group; null when unknown. */
    public String getGroupName(Long customGroupID) {
        Object name = getGroupData(customGroupID).get("NAME");
        return name == null ? null : name.toString();
    }

    /**
     * The resource type (Resource.RESOURCE_TYPE) the resources share: 101 for custom groups of
     * computers, 1 for computers. Throws DCAPIException (INVALID_DATA) when the list is empty,
     * names an unknown resource, or mixes types.
     */
    public int getTargetResourceType(List<Long> resourceIds) throws DCAPIException {
        if (resourceIds == null || resourceIds.isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "No resources given");
        }
        Set<Long> ids = new LinkedHashSet<>(resourceIds);
        Set<Integer> types = new LinkedHashSet<>();
        int found = 0;
        try {
            DataObject resources = DataAccess.get("Resource",
                    new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ids.toArray(), QueryConstants.IN));
            Iterator rows = resources.getRows("Resource");
            while (rows.hasNext()) {
                Object type = ((Row) rows.next()).get("RESOURCE_TYPE");
                types.add(type == null ? null : ((Number) type).intValue());
                found++;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the resources " + resourceIds, e);
        }
        if (found != ids.size() || types.size() != 1 || types.contains(null)) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA,
                    "Resources " + resourceIds + " do not share one resource type (found " + found + " of " + ids.size() + ", types " + types + ")");
        }
        return types.iterator().next();
    }
}
