// Stand-in for the host server's policy/collection data provider; real queries and writes on the host tables Policy, PolicyToCustomerRel, ResourcePolicy and the collection chain (CFGDataToPolicy, CfgDataToCollection, ConfigData, Collection, FilterToCollection, Filter, FilterToCustomGroupRel) with the custom-group tables.
package com.me.smp.common.collections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.me.smp.examplehost.HostDb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.json.JSONObject;

/**
 * How a policy reaches custom groups in the host's tables: Policy -> CFGDataToPolicy (its
 * configuration data) -> CfgDataToCollection (the collection deploying it) -> FilterToCollection ->
 * Filter -> FilterToCustomGroupRel (the target custom groups). The collection chain is written by
 * the configuration framework; this class reads it, writes Policy rows (through the caller's
 * DataObject, {@link #setPolicyRow}) and deletes policies.
 * <p>Conventions of this stand-in:
 * <ul>
 * <li>live policies have Policy.IS_DELETED false; a policy's customer is its PolicyToCustomerRel
 * row;</li>
 * <li>custom-group members are read from CustomGroupMemberRel; a dynamic custom group is one of
 * GROUP_CATEGORY 2; a custom group's Resource row has RESOURCE_TYPE 101 (computer groups);</li>
 * <li>a computer's domain is its Resource.DOMAIN_NETBIOS_NAME;</li>
 * <li>"no collection" is answered as -1 by {@link #getCollectionIDAssociatedToGroup}.</li>
 * </ul>
 * Lookups that cannot reach the database throw IllegalStateException with the cause.
 * <p>Glue: {@link PolicyIDList}, the return type of {@link #getPolicyIDAssociatedToGroup}; the module
 * assigns that result both to a {@code List<Long>} and to a {@code Set<Long>}.
 */
public class SMPPolicyDataProvider implements ISMPPolicyDataProvider {

    private static final Logger LOGGER = Logger.getLogger(SMPPolicyDataProvider.class.getName());

    /** Resource.RESOURCE_TYPE of a custom group of computers (the targets in FilterToCustomGroupRel). */
    private static final int CUSTOM_GROUP_RESOURCE_TYPE = 101;
    /** CustomGroup.GROUP_CATEGORY of dynamic custom groups. */
    private static final int DYNAMIC_GROUP_CATEGORY = 2;
    /**
     * Apply type of a collection whose settings hold none (the value the module's meta generation
     * passes for single-configuration collections too).
     */
    private static final int SINGLE_CONFIG_APPLY_TYPE = 2;
    /**
     * Policy maps that carry no policy type: a key only one kind of SMP policy map holds, and the
     * type it means. The DLP policy map (DlpPolicyBean.fetchPolicyMap) has no type but has a
     * leak-prevention id.
     */
    private static final Map<String, String> POLICY_TYPE_BY_MAP_KEY;

    static {
        Map<String, String> types = new LinkedHashMap<>();
        types.put("leakPreventionID", "DataLossPrevention");
        POLICY_TYPE_BY_MAP_KEY = types;
    }

    public SMPPolicyDataProvider() {
    }

    /**
     * A list of distinct policy ids that is also a Set, because the module takes the policies of a
     * group both as {@code List<Long>} and as {@code Set<Long>}. Adding an id already present does
     * nothing.
     */
    public static class PolicyIDList extends ArrayList<Long> implements Set<Long> {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean add(Long id) {
            return !contains(id) && super.add(id);
        }

        @Override
        public void add(int index, Long id) {
            if (!contains(id)) {
                super.add(index, id);
            }
        }

        @Override
        public boolean addAll(Collection<? extends Long> ids) {
            boolean changed = false;
            for (Long id : ids) {
                changed |= add(id);
            }
            return changed;
        }

        @Override
        public boolean addAll(int index, Collection<? extends Long> ids) {
            int position = index;
            boolean changed = false;
            for (Long id : ids) {
                if (!contains(id)) {
                    super.add(position++, id);
                    changed = true;
                }
            }
            return changed;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Policies and custom groups
    // ----------------------------------------------------------------------------------------

    /**
     * A query from Policy through the collection chain to FilterToCustomGroupRel (all inner joins),
     * without select columns or criteria; callers add their own.
     */
    public SelectQuery getPolicyCustomGroupAssociationQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Policy"));
        query.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        return query;
    }

    /**
     * Live policies of the type (any type for null) whose collection targets the custom group, of
     * the customer when one is given (PolicyToCustomerRel); ascending ids.
     */
    public PolicyIDList getPolicyIDAssociatedToGroup(Long customGroupId, String policyType, Long customerId) {
        SelectQuery query = getPolicyCustomGroupAssociationQuery();
        if (customerId != null) {
            Criteria customer = new Criteria(Column.getColumn("Policy", "POLICY_ID"), Column.getColumn("PolicyToCustomerRel", "POLICY_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            query.addJoin(new Join("Policy", "PolicyToCustomerRel", customer, Join.INNER_JOIN));
        }
        query.setCriteria(livePolicies(policyType).and(
                new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL)));
        PolicyIDList ids = new PolicyIDList();
        ids.addAll(longValues(query, "Policy", "POLICY_ID"));
        return ids;
    }

    /**
     * The collection deploying a live policy of the type (any type for null) to the custom group
     * (the lowest id when there are several); -1 when there is none.
     */
    public Long getCollectionIDAssociatedToGroup(Long customGroupId, String policyType) {
        SelectQuery query = getPolicyCustomGroupAssociationQuery();
        query.setCriteria(livePolicies(policyType).and(
                new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL)));
        List<Long> collections = longValues(query, "CfgDataToCollection", "COLLECTION_ID");
        return collections.isEmpty() ? Long.valueOf(-1L) : collections.get(0);
    }

    /** Live policies of the type (any type for null) whose collections target a group the computer is a member of. */
    public List<Long> getPolicyIdsAssociatedWithResource(Long resourceId, String policyType) {
        SelectQuery query = getPolicyCustomGroupAssociationQuery();
        query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
        query.setCriteria(livePolicies(policyType).and(
                new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceId, QueryConstants.EQUAL)));
        return longValues(query, "Policy", "POLICY_ID");
    }

    /**
     * One map per (collection, dynamic custom group, policy) of the customer (the group's
     * Resource.CUSTOMER_ID) for live policies of the type: keys COLLECTION_ID, GROUP_RESOURCE_ID,
     * POLICY_ID.
     */
    public List<HashMap<String, Object>> getCollectionIDsForDynamicCGs(Long customerId, String policyType) {
        SelectQuery query = getPolicyCustomGroupAssociationQuery();
        query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = livePolicies(policyType)
                .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), DYNAMIC_GROUP_CATEGORY, QueryConstants.EQUAL));
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID", "GROUP_RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Policy", "POLICY_ID", "POLICY_ID"));
        query.setDistinct(true);
        query.addSortColumn(new SortColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), true));
        List<HashMap<String, Object>> result = new ArrayList<>();
        try {
            DMDataSetWrapper rows = DMDataSetWrapper.executeQuery(query);
            while (rows.next()) {
                HashMap<String, Object> row = new HashMap<>();
                row.put("COLLECTION_ID", rows.getValue("COLLECTION_ID"));
                row.put("GROUP_RESOURCE_ID", rows.getValue("GROUP_RESOURCE_ID"));
                row.put("POLICY_ID", rows.getValue("POLICY_ID"));
                result.add(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the collections of dynamic custom groups", e);
        }
        return result;
    }

    /**
     * The collections deploying the policies, each mapped to whether it can go with them: with
     * {@code markDeletable}, true when every policy the collection deploys is among the given ones
     * (nothing would be left to deploy); without it, always false.
     */
    public HashMap<Long, Boolean> getCollectionAssociatedToPolicy(List<Long> policyIds, boolean markDeletable) {
        HashMap<Long, Boolean> collections = new LinkedHashMap<>();
        if (policyIds == null || policyIds.isEmpty()) {
            return collections;
        }
        Set<Long> given = new LinkedHashSet<>(policyIds);
        SelectQuery query = new SelectQueryImpl(Table.getTable("CFGDataToPolicy"));
        query.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("CFGDataToPolicy", "POLICY_ID"), given.toArray(), QueryConstants.IN));
        for (Long collectionId : longValues(query, "CfgDataToCollection", "COLLECTION_ID")) {
            boolean deletable = false;
            if (markDeletable) {
                SelectQuery policies = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
                policies.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                policies.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
                deletable = given.containsAll(longValues(policies, "CFGDataToPolicy", "POLICY_ID"));
            }
            collections.put(collectionId, deletable);
        }
        return collections;
    }

    /**
     * Deletes the policies that belong to the customer (PolicyToCustomerRel; policies without a
     * customer row count as the customer's), with their deployment status rows (ResourcePolicy),
     * configuration links (CFGDataToPolicy) and customer rows, in one transaction (the caller's
     * when one is active); the module's policy tables go with the Policy rows (ON DELETE CASCADE). Collections are left to the caller. True when the deletes
     * ran; false (logged) when one failed.
     */
    public boolean deletePolicy(List<Long> policyIds, Long customerId) {
        if (policyIds == null || policyIds.isEmpty()) {
            return true;
        }
        try {
            List<Long> ids = new ArrayList<>();
            for (Long policyId : new LinkedHashSet<>(policyIds)) {
                DataObject owners = DataAccess.get("PolicyToCustomerRel",
                        new Criteria(Column.getColumn("PolicyToCustomerRel", "POLICY_ID"), policyId, QueryConstants.EQUAL));
                if (customerId == null || owners.isEmpty()
                        || owners.getRow("PolicyToCustomerRel", new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)) != null) {
                    ids.add(policyId);
                } else {
                    LOGGER.log(Level.WARNING, "Policy {0} does not belong to customer {1}; not deleted", new Object[]{policyId, customerId});
                }
            }
            if (ids.isEmpty()) {
                return true;
            }
            UserTransaction transaction = HostDb.getUserTransaction();
            boolean own = transaction.getStatus() == Status.STATUS_NO_TRANSACTION;
            if (own) {
                transaction.begin();
            }
            try {
                Persistence persistence = HostDb.getPersistence();
                for (String table : new String[]{"ResourcePolicy", "CFGDataToPolicy", "PolicyToCustomerRel", "Policy"}) {
                    DeleteQuery delete = new DeleteQueryImpl(table);
                    delete.setCriteria(new Criteria(Column.getColumn(table, "POLICY_ID"), ids.toArray(), QueryConstants.IN));
                    persistence.delete(delete);
                }
                if (own) {
                    transaction.commit();
                }
            } catch (Exception e) {
                if (own) {
                    transaction.rollback();
                }
                throw e;
            }
            LOGGER.log(Level.INFO, "Deleted policies {0} of customer {1}", new Object[]{ids, customerId});
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot delete policies " + policyIds, e);
            return false;
        }
    }

    /**
     * Fills the host columns of a Policy row from a module's policy map and returns the row.
     * Map keys: policyName, description, policyType, actionType (-> STATUS), platformID,
     * createdUserID, createdTime, modifiedUserID, modifiedTime. A new row (isModify false) gets
     * every column, IS_DELETED false and, when the map carries no type, the type its keys identify;
     * a modified row gets name, description, status, platform and the modification columns, and
     * keeps its creation columns and type (unless the map names one). Ids and times of -1 and
     * status/platform of 0 or less mean "not given". POLICY_ID stays as the row holds it (a new
     * row already holds its generated-id placeholder).
     */
    public Row setPolicyRow(Row policyRow, HashMap<String, Object> policyMap, boolean isModify) {
        Map<String, Object> map = policyMap == null ? new HashMap<>() : policyMap;
        setText(policyRow, "POLICY_NAME", map.get("policyName"), isModify);
        setText(policyRow, "DESCRIPTION", map.get("description"), isModify);
        Object type = map.get("policyType");
        if (type != null && !type.toString().isEmpty()) {
            policyRow.set("POLICY_TYPE", type.toString());
        } else if (!isModify || policyRow.get("POLICY_TYPE") == null) {
            for (Map.Entry<String, String> entry : POLICY_TYPE_BY_MAP_KEY.entrySet()) {
                if (map.containsKey(entry.getKey())) {
                    policyRow.set("POLICY_TYPE", entry.getValue());
                    break;
                }
            }
        }
        setNumber(policyRow, "STATUS", positiveInt(map.get("actionType")), isModify);
        setNumber(policyRow, "PLATFORM_ID", positiveInt(map.get("platformID")), isModify);
        if (!isModify) {
            setNumber(policyRow, "CREATED_BY", givenLong(map.get("createdUserID")), false);
            setNumber(policyRow, "CREATED_TIME", givenLong(map.get("createdTime")), false);
            policyRow.set("IS_DELETED", Boolean.FALSE);
        }
        setNumber(policyRow, "MODIFIED_BY", givenLong(map.get("modifiedUserID")), isModify);
        setNumber(policyRow, "MODIFIED_TIME", givenLong(map.get("modifiedTime")), isModify);
        return policyRow;
    }

    private static void setText(Row row, String column, Object value, boolean onlyWhenGiven) {
        if (value != null && !value.toString().isEmpty()) {
            row.set(column, value.toString());
        } else if (!onlyWhenGiven) {
            row.set(column, value == null ? null : value.toString());
        }
    }

    private static void setNumber(Row row, String column, Object value, boolean onlyWhenGiven) {
        if (value != null || !onlyWhenGiven) {
            row.set(column, value);
        }
    }

    private static Integer positiveInt(Object value) {
        if (value instanceof Number && ((Number) value).intValue() > 0) {
            return ((Number) value).intValue();
        }
        return null;
    }

    private static Long givenLong(Object value) {
        if (value instanceof Number && ((Number) value).longValue() != -1L) {
            return ((Number) value).longValue();
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Collections
    // ----------------------------------------------------------------------------------------

    @Override
    public void deleteConfigIDToPolicyMapping(Long collectionId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        List<Long> configDataIds = longValues(query, "CfgDataToCollection", "CONFIG_DATA_ID");
        if (configDataIds.isEmpty()) {
            return;
        }
        DeleteQuery delete = new DeleteQueryImpl("CFGDataToPolicy");
        delete.setCriteria(new Criteria(Column.getColumn("CFGDataToPolicy", "CONFIG_DATA_ID"), configDataIds.toArray(), QueryConstants.IN));
        try {
            HostDb.getPersistence().delete(delete);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot delete the policy links of collection " + collectionId, e);
        }
    }

    /**
     * The collection's meta data, derived from the host tables: configID (ConfigData.CONFIG_ID),
     * platFormID (Collection.PLATFORM_ID, else the PLATFORM_ID of a policy it deploys), targetType
     * (CustomGroup.GROUP_TYPE of its target groups: 1 computers, 2 users) and applyType (the one
     * stored in the collection's settings, ConfigData.CONFIG_DATA; 2 when none). Null when the collection is unknown or
     * deleted, or has no configuration data, platform or target group.
     */
    @Override
    public HashMap<String, Object> getCollectionMetaData(Long collectionId) {
        if (collectionId == null) {
            return null;
        }
        try {
            Row collection = DataAccess.get("Collection",
                    new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)).getRow("Collection");
            if (collection == null || Boolean.TRUE.equals(collection.get("IS_DELETED"))) {
                return null;
            }
            SelectQuery config = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            config.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            config.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            List<Object> configIds = values(config, "ConfigData", "CONFIG_ID");

            Object platform = collection.get("PLATFORM_ID");
            if (platform == null) {
                SelectQuery policies = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
                policies.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                policies.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
                policies.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("Policy", "PLATFORM_ID"), null, QueryConstants.NOT_EQUAL)));
                List<Object> platforms = values(policies, "Policy", "PLATFORM_ID");
                platform = platforms.isEmpty() ? null : platforms.get(0);
            }

            SelectQuery targets = targetGroupsQuery(collectionId);
            targets.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            List<Object> groupTypes = values(targets, "CustomGroup", "GROUP_TYPE");

            if (configIds.isEmpty() || platform == null || groupTypes.isEmpty() || groupTypes.get(0) == null) {
                return null;
            }
            HashMap<String, Object> meta = new HashMap<>();
            meta.put("configID", configIds.get(0));
            meta.put("platFormID", platform);
            meta.put("targetType", groupTypes.get(0));
            JSONObject settings = CollectionUtilCore.getCollectionSettings(collectionId);
            meta.put("applyType", settings == null ? SINGLE_CONFIG_APPLY_TYPE : settings.optInt("applyType", SINGLE_CONFIG_APPLY_TYPE));
            return meta;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the meta data of collection " + collectionId, e);
        }
    }

    /**
     * The collections of one domain, as the agents of that domain need them: a DataObject with the
     * rows of Collection, FilterToCustomGroupRel (their target groups) and CustomGroupMemberRel (the
     * target groups' members in the domain), for live collections of the customer (when given) and
     * configuration (when given) whose target groups have the group type {@code targetType} (when
     * given) and members in the domain {@code nameSpace} on the platform {@code platformId} (their
     * Computer.OS_PLATFORM, when given); {@code resourceId} above 0 narrows it to that member.
     * Targets are custom groups (resource type 101), so any other {@code targetResourceType} gives
     * an empty DataObject. The apply type is kept only inside the collection's settings (JSON text), so {@code applyType}
     * does not narrow.
     */
    public DataObject getCollectionMetaData(Long customerId, String nameSpace, Integer targetType, Integer applyType,
            Integer platformId, Integer configId, long resourceId, int targetResourceType) {
        try {
            if (targetResourceType != CUSTOM_GROUP_RESOURCE_TYPE) {
                return DataAccess.constructDataObject();
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            Criteria customer = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
            if (customerId != null) {
                customer = customer.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            query.addJoin(new Join("Collection", "CollnToCustomerRel", customer, Join.INNER_JOIN));
            query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            Criteria config = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("ConfigData", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
            if (configId != null) {
                config = config.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL));
            }
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", config, Join.INNER_JOIN));
            query.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            Criteria group = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), Column.getColumn("CustomGroup", "RESOURCE_ID"), QueryConstants.EQUAL);
            if (targetType != null) {
                group = group.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), targetType, QueryConstants.EQUAL));
            }
            query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", group, Join.INNER_JOIN));
            query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria member = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), nameSpace, QueryConstants.EQUAL, false));
            query.addJoin(new Join("CustomGroupMemberRel", "Resource", member, Join.INNER_JOIN));
            Criteria computer = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), QueryConstants.EQUAL);
            if (platformId != null) {
                computer = computer.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformId, QueryConstants.EQUAL));
            }
            query.addJoin(new Join("Resource", "Computer", computer, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("Collection", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
            if (resourceId > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Collection", "*"));
            query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "*"));
            query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("Collection", "COLLECTION_ID"), true));
            return DataAccess.get(query);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the collections of domain " + nameSpace, e);
        }
    }

    @Override
    public Long getCustomerIDFromCollection(Long collectionId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToCustomerRel"));
        query.setCriteria(new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        List<Long> customers = longValues(query, "CollnToCustomerRel", "CUSTOMER_ID");
        return customers.isEmpty() ? null : customers.get(0);
    }

    /**
     * Domain (Resource.DOMAIN_NETBIOS_NAME) to the computers in it, sorted by domain. A custom group
     * in the list stands for its members (CustomGroupMemberRel); any other id for itself. Resources
     * without a domain are left out.
     */
    @Override
    public HashMap<String, List<Long>> getDomainNameResourceMap(List<Long> resourceIds) {
        HashMap<String, List<Long>> domains = new LinkedHashMap<>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return domains;
        }
        Set<Long> ids = new LinkedHashSet<>(resourceIds);
        Set<Long> computers = new TreeSet<>();
        SelectQuery groups = new SelectQueryImpl(Table.getTable("CustomGroup"));
        groups.setCriteria(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), ids.toArray(), QueryConstants.IN));
        List<Long> groupIds = longValues(groups, "CustomGroup", "RESOURCE_ID");
        for (Long id : ids) {
            if (id != null && !groupIds.contains(id)) {
                computers.add(id);
            }
        }
        if (!groupIds.isEmpty()) {
            SelectQuery members = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            members.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIds.toArray(), QueryConstants.IN));
            computers.addAll(longValues(members, "CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        }
        if (computers.isEmpty()) {
            return domains;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), computers.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), null, QueryConstants.NOT_EQUAL)));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "DOMAIN_NETBIOS_NAME"));
        query.addSortColumn(new SortColumn(Column.getColumn("Resource", "RESOURCE_ID"), true));
        TreeMap<String, List<Long>> sorted = new TreeMap<>();
        try {
            DMDataSetWrapper rows = DMDataSetWrapper.executeQuery(query);
            while (rows.next()) {
                String domain = (String) rows.getValue("DOMAIN_NETBIOS_NAME");
                sorted.computeIfAbsent(domain, key -> new ArrayList<>()).add((Long) rows.getValue("RESOURCE_ID"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the domains of resources " + resourceIds, e);
        }
        domains.putAll(sorted);
        return domains;
    }

    /** Domains of the member computers of the collection's target groups, sorted. */
    @Override
    public Collection<String> getDomainsFromCollection(Long collectionId) {
        return new ArrayList<>(getDomainNameResourceMap(getResourceIDsAssociatedToCollection(collectionId)).keySet());
    }

    /** The custom groups the collection targets (FilterToCollection -> FilterToCustomGroupRel), ascending. */
    @Override
    public List<Long> getResourceIDsAssociatedToCollection(Long collectionId) {
        return longValues(targetGroupsQuery(collectionId), "FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
    }

    // ----------------------------------------------------------------------------------------
    // Query helpers
    // ----------------------------------------------------------------------------------------

    private static SelectQuery targetGroupsQuery(Long collectionId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FilterToCollection"));
        query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        return query;
    }

    /** Live (not deleted) policies, of the type when one is given. */
    private static Criteria livePolicies(String policyType) {
        Criteria criteria = new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        if (policyType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
        }
        return criteria;
    }

    /** Distinct non-null values of the column over the query's rows, ascending (the query gets the column as its only select column). */
    private static List<Long> longValues(SelectQuery query, String table, String column) {
        List<Long> result = new ArrayList<>();
        for (Object value : values(query, table, column)) {
            if (value != null) {
                result.add(((Number) value).longValue());
            }
        }
        return result;
    }

    /** Distinct values of the column over the query's rows, ascending. */
    private static List<Object> values(SelectQuery query, String table, String column) {
        String label = "VALUE_" + column;
        query.addSelectColumn(Column.getColumn(table, column, label));
        query.setDistinct(true);
        query.addSortColumn(new SortColumn(Column.getColumn(table, column), true));
        List<Object> result = new ArrayList<>();
        try {
            DMDataSetWrapper rows = DMDataSetWrapper.executeQuery(query);
            while (rows.next()) {
                Object value = rows.getValue(label);
                if (!result.contains(value)) {
                    result.add(value);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot run query " + query, e);
        }
        return result;
    }
}
