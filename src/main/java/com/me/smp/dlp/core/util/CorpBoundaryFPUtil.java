/*
 * Reads and updates corporate-boundary false-positive tunings for DLP file audits. Read queries
 * start from one base query that joins ResFPCorporateBoundary through EventFiles and ResFileAudit
 * to Resource. Callers then add select columns, grouping and extra criteria to that query, and
 * counts come back as maps keyed by boundary value or boundary type. Writes either link resolved
 * boundary IDs to a corporate boundary or set OVERRIDE_TYPE, LAST_UPDATED_TIME and HANDLED_BY on
 * matching tuning rows. Email boundary values can hold several domains joined by ", ", so email
 * updates split and rejoin that list before writing.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.api.v1.service.CorpBoundaryService;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CorpBoundaryFPUtil {

    /**
     * Shared by all instances; each log message names the method and includes the exception.
     */
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");
	/**
	 * Set once per instance from the runtime class name and used only as a prefix in log messages.
	 */
	private String sourceClass = getClass().getName();
    
    /**
     * 
     * This function will return the select query of Corporate Boundary tunings along with Resource Information.
     * 
     * @param customGroupID
     * @param customerID
     * @return SelectQuery
     * 
     */
    public SelectQuery getCorpBoundFPSelectQuery(final Long customGroupID, final Long customerID) {
		// Inner joins drop any tuning row whose file, audit record or resource is missing. Callers
		// only add select columns, grouping and criteria to the query this method returns.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));
		Criteria joinCriteria = new Criteria(new Column("ResFPCorporateBoundary", "FILE_ID"), new Column("EventFiles", "FILE_ID"), QueryConstants.EQUAL);
		query.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", joinCriteria, Join.INNER_JOIN));

		joinCriteria = new Criteria(new Column("EventFiles", "FILE_AUDIT_ID"), new Column("ResFileAudit", "FILE_AUDIT_ID"), QueryConstants.EQUAL);
		query.addJoin(new Join("EventFiles", "ResFileAudit", joinCriteria, Join.INNER_JOIN));

		joinCriteria = new Criteria(new Column("ResFileAudit", "RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
		query.addJoin(new Join("ResFileAudit", "Resource", joinCriteria, Join.INNER_JOIN));

		// Starts from the shared false-positive filter on ResFPCorporateBoundary, then narrows it
		// to one customer's resources.
		Criteria criteria = new FalsePositiveUtil().getFalsePositiveCriteria("ResFPCorporateBoundary");
		criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
		// A null group skips the custom-group narrowing, so every resource of the customer is
		// included.
		if (customGroupID != null) {
			query = new DlpCommonUtil().getAssociatedCustomGroupResourcesSQ(query, customGroupID);
		}
		query.setCriteria(criteria);
		return query;
	}

    /**
     * This method will return the corporate boundary value overridden for any specified override_type
     * 
     * @param boundaryType
     * @param approvalStatus
     * @return
     *  Map<BoundaryValue, Count>
     */
    public Map<String, Integer> getCorpBoundaryValuesforType(Long customGroupID, final Long boundaryType, final Long approvalStatus, final Long customerID) {

        Map<String, Integer> boundaryMap = new HashMap<String, Integer>();

        SelectQuery query = getCorpBoundFPSelectQuery(customGroupID,customerID);

        Criteria boundaryTypeCriteria = new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"), boundaryType, QueryConstants.EQUAL);
        Criteria overrideTypeCriteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"), approvalStatus, QueryConstants.EQUAL);
        Criteria criteria = query.getCriteria();
        query.setCriteria(boundaryTypeCriteria.and(overrideTypeCriteria.and(criteria)));

        Column boundaryValue = Column.getColumn("ResFileAudit", "BOUNDARY_VALUE");
        List<Column> groupBy = new ArrayList<Column>(); 
        query.addSelectColumn(boundaryValue);
        groupBy.add(boundaryValue);
        
        // Each group's count is the number of audit IDs, so getValue(2) holds how many audits
        // share that boundary value.
        query.addSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID").count());
        GroupByClause groupByClause = new GroupByClause(groupBy); 
        query.setGroupByClause(groupByClause);
        
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection();
                DataSet dataSet = relapi.executeQuery(query, conn);) {
			
			// Email rows need their stored value split, so counts are summed per single domain
			// instead of per stored string.
			if(boundaryType == DlpFalsePositiveConstants.CB_EMAIL_ID) {
				// email boundary values hold several domains joined by ", "
				while (dataSet.next()) { 
					// For example, rows "a.com, b.com" with count 3 and "a.com" with count 2 give
					// a.com=5 and b.com=3.
					String []emailDomains = ((String)dataSet.getValue(1)).split(", ");
					for(String emailDomain : emailDomains){
						if(boundaryMap.containsKey(emailDomain)){
							boundaryMap.put(emailDomain, (Integer)dataSet.getValue(2) + boundaryMap.get(emailDomain));
						}else{
							boundaryMap.put(emailDomain,(Integer) dataSet.getValue(2));
						}
					}
				}				
			}else{
				while (dataSet.next()) { 
					// Grouping by BOUNDARY_VALUE yields one row per value, so a plain put is
					// enough here.
					boundaryMap.put((String) dataSet.getValue(1),(Integer) dataSet.getValue(2));
                }
			}
        } catch (QueryConstructionException | SQLException e) {
            // Query and SQL failures are only logged, so the caller gets whatever the map held at
            // the time, which may be an empty map.
            logger.log(Level.SEVERE, "class : " + sourceClass + " , method : getCorpBoundaryValuesforType ::", e);
        }

        return boundaryMap;
    }
    
    /**
     * This method will return the count of False Positive Corporate Boundary grouped by boundary type
     * @return
     */
    public Map<Long, Integer> getCorpBoundaryFalsePositive(Long customGroupID, Long customerID) throws QueryConstructionException, SQLException {

        // A TreeMap keeps the result sorted by ascending boundary-type key.
        Map<Long, Integer> fPCountByGroup = new TreeMap<Long, Integer>();

        SelectQuery falsePositiveSelect = getCorpBoundFPSelectQuery(customGroupID,customerID);
        Column distinctValue = Column.getColumn("ResFileAudit", "BOUNDARY_TYPE");
        List<Column> groupBy = new ArrayList<Column>(); 

        
        // The select order matters: getValue(1) is BOUNDARY_TYPE and getValue(2) is the audit
        // count.
        falsePositiveSelect.addSelectColumn(distinctValue);
        groupBy.add(distinctValue);

        Column column = Column.getColumn("ResFileAudit", "FILE_AUDIT_ID").count();
        falsePositiveSelect.addSelectColumn(column);
        column.setColumnAlias("COUNT");

        GroupByClause groupByClause = new GroupByClause(groupBy); 
        falsePositiveSelect.setGroupByClause(groupByClause);

        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(falsePositiveSelect, conn);) {
            while (dataSet.next()) {
                fPCountByGroup.put((Long) dataSet.getValue(1), (Integer) dataSet.getValue(2));
            }
        } catch (QueryConstructionException | SQLException exception) {
            // Unlike getCorpBoundaryValuesforType, this method rethrows after logging, so callers
            // see the failure.
            logger.log(Level.SEVERE, "class : " + sourceClass + " , method : getCorpBoundaryFalsePositive ::", exception);
            throw exception;
        }

        return fPCountByGroup;
    }

    /**
     * 
     * This function will return total false positive count of corporate boundary
     * @param customGroupID
     * @return
     * Count of false positives which has corporate boundary tuning
     */
    public Integer getCorpBoundFPCount(Long customGroupID) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();

        Integer fPCBcount = 0;
        Criteria joinCriteria =null;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
        // This query starts from ResFileAudit and filters OVERRIDE_TYPE inside the join condition,
        // not in a WHERE criteria. It applies no customer filter.
        selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", new String[] { "FILE_AUDIT_ID" }, new String[] { "FILE_AUDIT_ID" }, Join.INNER_JOIN));

        joinCriteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("EventFiles", "FILE_ID"), Column.getColumn("ResFPCorporateBoundary", "FILE_ID"), QueryConstants.EQUAL));
        selectQuery.addJoin(new Join("EventFiles", "ResFPCorporateBoundary", joinCriteria, Join.INNER_JOIN));

        DlpCommonUtil dlpCommonUtil = new DlpCommonUtil();
        // The custom-group and managed-computer helpers each return a query that replaces the
        // local one, so their order and reassignment matter.
        selectQuery = dlpCommonUtil.getAssociatedCustomGroupResourcesSQ(selectQuery, customGroupID);
        selectQuery = dlpCommonUtil.addManageCompCheck(selectQuery);
        
        // There is no group-by, so the count is one aggregate row. The loop keeps the last value
        // it reads.
        Column countColumn = Column.getColumn("ResFileAudit", "RESOURCE_ID").count();
        selectQuery.addSelectColumn(countColumn);
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn);) {
            while (dataSet.next()) {
                fPCBcount = (Integer) dataSet.getValue(1);
            }
        } catch (QueryConstructionException | SQLException exception) {
            logger.log(Level.SEVERE, "class : " + sourceClass + " , method : getCorpBoundFPCount : FPCB Count : ", exception);
            throw exception;
        }
        // The result is never negative: it is 0 when no row is read or the count is not positive.
        return fPCBcount > 0 ? fPCBcount : 0;
    }

	/**
	 * Adds the given boundary values and relates them to the specified corporate boundary according to its type.
	 *
	 * @param boundaryID
	 * @param boundaryType
	 * @param boundaryValues
	 * @param customerID
	 * @throws Exception
	 */
	public void updateCorpBoundary(Long boundaryID, final Long boundaryType, List<String> boundaryValues, final Long customerID) throws Exception {
		// Each branch follows the same three steps: resolve the values to IDs, drop IDs that
		// removeRedundantBoundary filters for this boundary, then write the relations. A type that
		// matches none of the constants writes nothing.
		CorpBoundaryService corpBoundaryService = new CorpBoundaryService();
		CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();

			if (boundaryType.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
				List<Long> dlpWebDomainsIDs = corpBoundaryUtil.addDLPWebDomain(boundaryValues, customerID);
				dlpWebDomainsIDs = corpBoundaryService.removeRedundantBoundary(boundaryType, dlpWebDomainsIDs, boundaryID);
				corpBoundaryUtil.addWebDomainRel(boundaryID, dlpWebDomainsIDs);
			}
			if (boundaryType.equals(DlpFalsePositiveConstants.CB_DEVICE_ID) || boundaryType
					.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
				// Device and USB-printer values are resolved to instance IDs through the metadata
				// API instead of being created locally.
				List<Long> deviceIDList = DCMApiFactoryProvider.getDCMMetaDataApi().getDeviceInstanceIDs(boundaryValues, customerID);
				deviceIDList = corpBoundaryService.removeRedundantBoundary(boundaryType, deviceIDList, boundaryID);
				// If a value fails to resolve or is dropped as redundant, the list shrinks. For
				// example, 3 values giving 2 IDs throws here, before any relation is written.
				if (deviceIDList.size() != boundaryValues.size()) {
					throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "The requested Instance detail is not updated in server, please try again after some time");
				}
				corpBoundaryUtil.addDeviceRel(boundaryID, deviceIDList);
			}

			if (boundaryType.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID)) {
				List<Long> networkPrinters = corpBoundaryUtil.addDLPNetworkPrinter(boundaryValues, customerID);
				networkPrinters = corpBoundaryService.removeRedundantBoundary(boundaryType, networkPrinters, boundaryID);
				corpBoundaryUtil.addNetworkPrinterRel(boundaryID, networkPrinters);
			}

			if (boundaryType.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
				List<Long> emailDomainsIDs = corpBoundaryUtil.addDLPEmailDomain(boundaryValues, customerID);
				emailDomainsIDs = corpBoundaryService.removeRedundantBoundary(boundaryType, emailDomainsIDs , boundaryID);
				corpBoundaryUtil.addEmailDomainRel(boundaryID, emailDomainsIDs);
			}
	}
    
    /**
     * This method will update Resource corporate Boundary False Positive record with specified resourceIDs and policy
     */
    public void updateCorpBoundaryFP(Long resourceIDs[], Long userId ,List<String> boundaryValues,Long actionType , Long... policyIDs) throws Exception {
		UpdateQuery query = new UpdateQueryImpl("ResFPCorporateBoundary");
		query.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("EventFiles", "ResFileAudit", new String[] { "FILE_AUDIT_ID" }, new String[] { "FILE_AUDIT_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ResFileAudit", "ResourcePolicy", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));

		Criteria criteria = new FalsePositiveUtil().getFalsePositiveCriteria("ResFPCorporateBoundary");
		// Resource IDs take precedence, and policy IDs are used only when no resource IDs are
		// given. If neither is given, every false-positive row that passes the other filters is
		// updated.
		if (resourceIDs != null && resourceIDs.length > 0) {
			criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceIDs, QueryConstants.IN));
		} else if (policyIDs != null && policyIDs.length > 0) {
			criteria = criteria.and(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyIDs, QueryConstants.IN));
		}
		if(boundaryValues != null){
			// Values are matched against the whole BOUNDARY_VALUE string, so a single domain does
			// not match a stored combined email list such as "a.com, b.com".
			criteria = criteria.and(new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"), boundaryValues.toArray(), QueryConstants.IN));				
		}
		query.setCriteria(criteria);
        // The same three columns are set for every matched row, and the timestamp is taken once
        // per call.
        query.setUpdateColumn("OVERRIDE_TYPE", actionType);
		query.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
        query.setUpdateColumn("HANDLED_BY", userId);
        SyMUtil.getPersistence().update(query);
	}
    
    
    /**
     * This method will update the false positives of the specified email domains for the given policies. Records whose
     * domain list becomes empty after removing the specified email domains are updated with the given action type,
     * while for the other records the specified email domains are removed from the list and ResFileAudit is updated with the new list.
     */
    public void updateEmailDomainFP(List<Long> policyIds, Long userId, List<String> emailDomainsList, Long actionType) throws Exception {
		Criteria likeCriteria = null, joinCriteria;
		List<Long> tunableIDs = new ArrayList<>();
		Map<Long, String> map = new HashMap<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));

		// Only rows already in a false-positive state are considered, because the OVERRIDE_TYPE
		// filter sits in this join condition.
		joinCriteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, QueryConstants.IN)
				.and(Column.getColumn("ResFPCorporateBoundary", "FILE_ID"), Column.getColumn("EventFiles", "FILE_ID"), QueryConstants.EQUAL);
		query.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", joinCriteria, Join.INNER_JOIN));
		query.addJoin(new Join("EventFiles", "ResFileAudit", new String[] { "FILE_AUDIT_ID" }, new String[] { "FILE_AUDIT_ID" }, Join.INNER_JOIN));
		joinCriteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyIds.toArray(), QueryConstants.IN)
				.and(Column.getColumn("ResFileAudit", "RESOURCE_ID"), Column.getColumn("ResourcePolicy", "RESOURCE_ID"), QueryConstants.EQUAL);
		query.addJoin(new Join("ResFileAudit", "ResourcePolicy", joinCriteria, Join.INNER_JOIN));

		for (String emailDomain : emailDomainsList) {
			if (likeCriteria == null) {
				likeCriteria = new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"), "*"+emailDomain+"*", QueryConstants.LIKE);
			} else {
				likeCriteria = likeCriteria.or(new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"), "*"+emailDomain+"*", QueryConstants.LIKE));
			}
		}
		query.setCriteria(likeCriteria);
		query.addSelectColumn(Column.getColumn("ResFileAudit", "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator itr = dataObject.getRows("ResFileAudit");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// A copy in an ArrayList is needed because removeAll is unsupported on the
				// fixed-size list from Arrays.asList.
				List<String> rowEmailDomains = new ArrayList<>(Arrays.asList(((String) (row.get("BOUNDARY_VALUE"))).split(", ")));
				rowEmailDomains.removeAll(emailDomainsList);
				// When every domain in the row was requested, the whole tuning is updated. For
				// example, "a.com, b.com" with [a.com, b.com] goes to tunableIDs, while with
				// [a.com] only "b.com" remains.
				if (rowEmailDomains.isEmpty()) {
					tunableIDs.add((Long) row.get("FILE_AUDIT_ID"));
				} else {
					map.put((Long) row.get("FILE_AUDIT_ID"), String.join(", ", rowEmailDomains));
				}
			}
		}
		if (!tunableIDs.isEmpty()) {
			// Calls the List overload. The IDs already passed the false-positive filter in the
			// select above.
			updateCorpBoundaryFP(tunableIDs, userId, actionType);
		}
		if (!map.isEmpty()) {
			// Reloads the partly matched ResFileAudit rows by ID and rewrites only BOUNDARY_VALUE.
			// Their OVERRIDE_TYPE is left unchanged.
			dataObject = new DlpCommonUtil().getRecordINCriteria("ResFileAudit", "FILE_AUDIT_ID", new ArrayList<>(map.keySet()).toArray());
			Iterator itr = dataObject.getRows("ResFileAudit");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				row.set("BOUNDARY_VALUE", map.get(row.get("FILE_AUDIT_ID")));
				dataObject.updateRow(row);
			}
			// All rewritten rows are saved in one persistence update after the loop.
			SyMUtil.getPersistence().update(dataObject);
		}
	}
    
    
    /**
     * Updates the corporate boundary false positive records of the given ResFileAudit IDs.
     */
    public void updateCorpBoundaryFP(List<Long> resfileAuditIDs, Long userId, Long actionType) throws Exception {
		UpdateQuery query = new UpdateQueryImpl("ResFPCorporateBoundary");
		query.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN));

		// The ID filter is in the join condition, and no false-positive criteria is applied. Every
		// tuning row linked to these audit IDs gets the new action type.
		Criteria joinCriteria = new Criteria(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), resfileAuditIDs.toArray(), QueryConstants.IN)
				.and(Column.getColumn("EventFiles", "FILE_AUDIT_ID"), Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), QueryConstants.EQUAL);
		query.addJoin(new Join("EventFiles", "ResFileAudit", joinCriteria, Join.INNER_JOIN));
		query.setUpdateColumn("OVERRIDE_TYPE", actionType);
		query.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
		query.setUpdateColumn("HANDLED_BY", userId);
		SyMUtil.getPersistence().update(query);
	}
}
