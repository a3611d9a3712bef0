// Stand-in for the host server's custom-group maintenance; reads and changes custom groups and their members in the host tables and fires the custom-group events.
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UniqueValueHolder;
import com.adventnet.sym.server.util.HostTableSupport;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom groups of the host: a "Resource" row (NAME, CUSTOMER_ID, RESOURCE_TYPE {@value #GROUP_RESOURCE_TYPE}) plus
 * "CustomGroup" (GROUP_TYPE 1 = computer group, GROUP_CATEGORY, MEMBERSHIP_TYPE), "CustomGroupExtn" (CREATED_BY,
 * LAST_MODIFIED_BY) and one "CustomGroupMemberRel" row per member computer. Dynamic groups have GROUP_CATEGORY
 * {@value #DYNAMIC_CATEGORY}.
 * <p>Module API: {@link #getDynamicCGs()}, {@link #deleteDynamicCustomGroup}.
 * <p>Glue (the host's inventory changes, called by the example host or a test; each fires the matching
 * CustomGroupUtil event after the tables are changed):
 * <ul>
 * <li>{@link #addCustomGroup}: creates a group with members; fires customGroupAdded.</li>
 * <li>{@link #updateCustomGroupMembers}: adds/removes member computers; fires customGroupModified with
 * cgProperties customGroupID, customerID, cgCategoryID, modifiedTime, newResourceAdded (Boolean.TRUE) +
 * newlyAddedResourcesLongList (ArrayList&lt;Long&gt;) when members were added, resourcesRemoved (Boolean.TRUE) +
 * removedResourcesLongList when members were removed, newDomainAdded (Boolean) + newlyAddedDomains (String[]) and
 * domainRemoved (Boolean) + removedDomains (String[]) for domains that gained their first / lost their last member
 * in the group.</li>
 * <li>{@link #getMemberResources}: member computers of groups with their domains.</li>
 * </ul>
 */
public class SoMCustomGroupCoreUtil {

    /** GROUP_CATEGORY of dynamic groups. */
    public static final int DYNAMIC_CATEGORY = 2;
    /** Resource.RESOURCE_TYPE of a computer. */
    public static final int COMPUTER_RESOURCE_TYPE = 1;
    /** Resource.RESOURCE_TYPE of a computer custom group. */
    public static final int GROUP_RESOURCE_TYPE = 101;

    private static final Logger LOGGER = Logger.getLogger(SoMCustomGroupCoreUtil.class.getName());

    /** Ids of all dynamic custom groups (every customer), ascending. */
    public static List<Long> getDynamicCGs() {
        List<Long> ids = new ArrayList<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomGroup"));
            sq.setCriteria(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), DYNAMIC_CATEGORY, 0));
            sq.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            sq.addSortColumn(new SortColumn("CustomGroup", "RESOURCE_ID", true));
            Iterator it = SyMUtil.getPersistence().get(sq).getRows("CustomGroup");
            while (it.hasNext()) {
                ids.add((Long) ((Row) it.next()).get("RESOURCE_ID"));
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot read the dynamic custom groups", e);
        }
        return ids;
    }

    /**
     * Deletes the listed groups that are dynamic groups of the customer (others are skipped), each with its DLP
     * policies, and fires customGroupDeleted for each; a failure is logged and the next group is tried.
     */
    public static void deleteDynamicCustomGroup(List<Long> customGroupIds, Long customerId) {
        if (customGroupIds == null) {
            return;
        }
        for (Long cgId : customGroupIds) {
            try {
                Row group = groupRow(cgId);
                if (group == null || !Integer.valueOf(DYNAMIC_CATEGORY).equals(group.get("GROUP_CATEGORY"))) {
                    continue;
                }
                if (customerId != null && !customerId.equals(customerOf(cgId))) {
                    continue;
                }
                deleteCustomGroup(cgId);
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Cannot delete dynamic custom group " + cgId, e);
            }
        }
    }

    /**
     * Glue: creates a computer custom group of the customer with the given member computers and fires
     * customGroupAdded; returns its resource id.
     */
    public static Long addCustomGroup(String name, int category, int membershipType, Long customerId, Long createdBy,
                                      List<Long> members) throws DataAccessException {
        if (name == null || name.trim().isEmpty() || customerId == null) {
            throw new DataAccessException("A custom group needs a name and a customer");
        }
        List<Long> memberIds = members == null ? new ArrayList<>() : new ArrayList<>(new LinkedHashSet<>(members));
        checkComputers(memberIds, customerId);
        long now = System.currentTimeMillis();
        Long cgId;
        try {
            cgId = HostTableSupport.inTransaction(() -> {
                Persistence persistence = SyMUtil.getPersistence();
                DataObject dobj = persistence.constructDataObject();
                Row resource = HostTableSupport.newRow("Resource", "RESOURCE_ID");
                resource.set("NAME", name.trim());
                resource.set("RESOURCE_TYPE", GROUP_RESOURCE_TYPE);
                resource.set("CUSTOMER_ID", customerId);
                resource.set("DB_UPDATED_TIME", now);
                dobj.addRow(resource);
                Row group = new Row("CustomGroup");
                group.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
                group.set("GROUP_TYPE", 1);
                group.set("GROUP_CATEGORY", category);
                group.set("MEMBERSHIP_TYPE", membershipType);
                dobj.addRow(group);
                Row extn = new Row("CustomGroupExtn");
                extn.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
                extn.set("CREATED_BY", createdBy);
                extn.set("LAST_MODIFIED_BY", createdBy);
                dobj.addRow(extn);
                for (Long member : memberIds) {
                    Row rel = new Row("CustomGroupMemberRel");
                    rel.set("GROUP_RESOURCE_ID", resource.get("RESOURCE_ID"));
                    rel.set("MEMBER_RESOURCE_ID", member);
                    dobj.addRow(rel);
                }
                persistence.add(dobj);
                Object id = resource.get("RESOURCE_ID");
                return id instanceof UniqueValueHolder ? ((UniqueValueHolder) id).getValue() : (Long) id;
            });
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Cannot create custom group " + name, e);
        }
        Properties props = new Properties();
        props.put("customGroupID", cgId);
        props.put("customerID", customerId);
        props.put("cgCategoryID", category);
        props.put("modifiedTime", now);
        props.put("newlyAddedResourcesLongList", new ArrayList<>(memberIds));
        CustomGroupUtil.fireCustomGroupAdded(new CustomGroupEvent(cgId, customerId, props));
        return cgId;
    }

    /**
     * Glue: adds and removes member computers of the group, then fires customGroupModified (also when nothing
     * changed); returns the event fired.
     */
    public static CustomGroupEvent updateCustomGroupMembers(Long customGroupId, List<Long> added, List<Long> removed)
            throws DataAccessException {
        Row group = groupRow(customGroupId);
        if (group == null) {
            throw new DataAccessException("No custom group " + customGroupId);
        }
        Long customerId = customerOf(customGroupId);
        Map<Long, String> before = getMemberResources(List.of(customGroupId));
        List<Long> toAdd = new ArrayList<>();
        for (Long id : added == null ? new ArrayList<Long>() : added) {
            if (id != null && !before.containsKey(id) && !toAdd.contains(id)) {
                toAdd.add(id);
            }
        }
        List<Long> toRemove = new ArrayList<>();
        for (Long id : removed == null ? new ArrayList<Long>() : removed) {
            if (id != null && before.containsKey(id) && !toRemove.contains(id) && !toAdd.contains(id)) {
                toRemove.add(id);
            }
        }
        checkComputers(toAdd, customerId);
        long now = System.currentTimeMillis();
        try {
            HostTableSupport.inTransaction(() -> {
                Persistence persistence = SyMUtil.getPersistence();
                if (!toRemove.isEmpty()) {
                    DeleteQuery dq = new DeleteQueryImpl("CustomGroupMemberRel");
                    dq.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupId, 0)
                            .and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), toRemove.toArray(), 8)));
                    persistence.delete(dq);
                }
                if (!toAdd.isEmpty()) {
                    DataObject dobj = persistence.constructDataObject();
                    for (Long member : toAdd) {
                        Row rel = new Row("CustomGroupMemberRel");
                        rel.set("GROUP_RESOURCE_ID", customGroupId);
                        rel.set("MEMBER_RESOURCE_ID", member);
                        dobj.addRow(rel);
                    }
                    persistence.add(dobj);
                }
                DataObject resource = persistence.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), customGroupId, 0));
                Row row = resource.getFirstRow("Resource");
                if (row != null) {
                    row.set("DB_UPDATED_TIME", now);
                    resource.updateRow(row);
                    persistence.update(resource);
                }
                return null;
            });
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Cannot change the members of custom group " + customGroupId, e);
        }
        Map<Long, String> after = getMemberResources(List.of(customGroupId));
        Set<String> domainsBefore = domains(before);
        Set<String> domainsAfter = domains(after);
        List<String> newDomains = new ArrayList<>(domainsAfter);
        newDomains.removeAll(domainsBefore);
        List<String> goneDomains = new ArrayList<>(domainsBefore);
        goneDomains.removeAll(domainsAfter);

        Properties props = new Properties();
        props.put("customGroupID", customGroupId);
        props.put("customerID", customerId);
        if (group.get("GROUP_CATEGORY") != null) {
            props.put("cgCategoryID", group.get("GROUP_CATEGORY"));
        }
        props.put("modifiedTime", now);
        props.put("newResourceAdded", toAdd.isEmpty() ? Boolean.FALSE : Boolean.TRUE);
        props.put("newlyAddedResourcesLongList", new ArrayList<>(toAdd));
        props.put("resourcesRemoved", toRemove.isEmpty() ? Boolean.FALSE : Boolean.TRUE);
        props.put("removedResourcesLongList", new ArrayList<>(toRemove));
        props.put("newDomainAdded", newDomains.isEmpty() ? Boolean.FALSE : Boolean.TRUE);
        props.put("newlyAddedDomains", newDomains.toArray(new String[0]));
        props.put("domainRemoved", goneDomains.isEmpty() ? Boolean.FALSE : Boolean.TRUE);
        props.put("removedDomains", goneDomains.toArray(new String[0]));
        CustomGroupEvent event = new CustomGroupEvent(customGroupId, customerId, props);
        CustomGroupUtil.fireCustomGroupModified(event);
        return event;
    }

    /**
     * Hands the group's DLP policies to the module's bridge (DLPAPIFACTORY.deleteDLPPolicy), deletes the group
     * with its member rows, its extension row, its collection targets (FilterToCustomGroupRel) and its Resource
     * row, then fires customGroupDeleted.
     */
    private static void deleteCustomGroup(Long customGroupId) throws DataAccessException {
        Row group = groupRow(customGroupId);
        if (group == null) {
            throw new DataAccessException("No custom group " + customGroupId);
        }
        Long customerId = customerOf(customGroupId);
        List<Long> dlpPolicyIds = new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(customGroupId, "DataLossPrevention", customerId);
        if (!dlpPolicyIds.isEmpty()) {
            DLPApiFactoryProvider.getDLPApiFactory().deleteDLPPolicy(dlpPolicyIds, customerId);
        }
        Map<Long, String> members = getMemberResources(List.of(customGroupId));
        try {
            HostTableSupport.inTransaction(() -> {
                delete("CustomGroupMemberRel", "GROUP_RESOURCE_ID", customGroupId);
                delete("FilterToCustomGroupRel", "GROUP_RESOURCE_ID", customGroupId);
                delete("CustomGroupExtn", "RESOURCE_ID", customGroupId);
                delete("CustomGroup", "RESOURCE_ID", customGroupId);
                delete("Resource", "RESOURCE_ID", customGroupId);
                return null;
            });
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Cannot delete custom group " + customGroupId, e);
        }
        Properties props = new Properties();
        props.put("customGroupID", customGroupId);
        props.put("customerID", customerId);
        if (group.get("GROUP_CATEGORY") != null) {
            props.put("cgCategoryID", group.get("GROUP_CATEGORY"));
        }
        props.put("modifiedTime", System.currentTimeMillis());
        props.put("removedResourcesLongList", new ArrayList<>(members.keySet()));
        CustomGroupUtil.fireCustomGroupDeleted(new CustomGroupEvent(customGroupId, customerId, props));
    }

    /** Glue: member computers of the groups (ascending resource id) mapped to their domain (DOMAIN_NETBIOS_NAME). */
    public static Map<Long, String> getMemberResources(List<Long> customGroupIds) throws DataAccessException {
        Map<Long, String> members = new LinkedHashMap<>();
        if (customGroupIds == null || customGroupIds.isEmpty()) {
            return members;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        sq.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupIds.toArray(), 8));
        sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        sq.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        sq.addSortColumn(new SortColumn("Resource", "RESOURCE_ID", true));
        Iterator it = SyMUtil.getPersistence().get(sq).getRows("Resource");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            members.put((Long) row.get("RESOURCE_ID"), (String) row.get("DOMAIN_NETBIOS_NAME"));
        }
        return members;
    }

    private static Set<String> domains(Map<Long, String> members) {
        Set<String> domains = new LinkedHashSet<>();
        for (String d : members.values()) {
            if (d != null && !d.isEmpty()) {
                domains.add(d);
            }
        }
        return domains;
    }

    private static Row groupRow(Long cgId) throws DataAccessException {
        if (cgId == null) {
            return null;
        }
        return SyMUtil.getPersistence().get("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgId, 0))
                .getFirstRow("CustomGroup");
    }

    private static Long customerOf(Long resourceId) throws DataAccessException {
        Row row = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0))
                .getFirstRow("Resource");
        return row == null ? null : (Long) row.get("CUSTOMER_ID");
    }

    /** Every id must be a computer (RESOURCE_TYPE 1) of the customer. */
    private static void checkComputers(List<Long> ids, Long customerId) throws DataAccessException {
        if (ids.isEmpty()) {
            return;
        }
        DataObject dobj = SyMUtil.getPersistence().get("Resource",
                new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ids.toArray(), 8)
                        .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), COMPUTER_RESOURCE_TYPE, 0))
                        .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0)));
        Set<Long> found = new LinkedHashSet<>();
        Iterator it = dobj.getRows("Resource");
        while (it.hasNext()) {
            found.add((Long) ((Row) it.next()).get("RESOURCE_ID"));
        }
        for (Long id : ids) {
            if (!found.contains(id)) {
                throw new DataAccessException("Resource " + id + " is not a computer of customer " + customerId);
            }
        }
    }

    private static void delete(String table, String column, Long value) throws DataAccessException {
        DeleteQuery dq = new DeleteQueryImpl(table);
        dq.setCriteria(new Criteria(Column.getColumn(table, column), value, 0));
        SyMUtil.getPersistence().delete(dq);
    }
}
