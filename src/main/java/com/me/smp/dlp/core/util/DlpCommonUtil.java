package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DlpCommonUtil {
	
	private static final Logger LOGGER=Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DlpCommonUtil.class.getName();
	
	/**
	 * This method is used to get list of values based on given criteria 
	 * @param tableName
	 * @param criteriaVariable
	 * @param criteriavalue
	 * @return
	 * @throws DataAccessException 
	 */
	public DataObject getRecord(String tableName, String criteriaVariable, Object criteriavalue) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
		// With a null column name no criteria is set and every row of the table is read.
		if(criteriaVariable!=null)
		{
			Criteria criteria = new Criteria(Column.getColumn(tableName, criteriaVariable),criteriavalue,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
		}
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}
	
	/**
	 *  This method is used to get list of values based on given criteria
	 * @param tableName
	 * @param criteriaVariable
	 * @param criteriavalue
	 * @return
	 * @throws DataAccessException 
	 */
	public DataObject getRecordINCriteria(String tableName, String criteriaVariable, Object[] criteriavalue) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
		// An empty array leaves the query without criteria and returns every row of the table; a
		// null array with a non-null column throws.
		if(criteriaVariable!=null && criteriavalue.length > 0)
		{
			Criteria criteria = new Criteria(Column.getColumn(tableName, criteriaVariable),criteriavalue,QueryConstants.IN);
			selectQuery.setCriteria(criteria);
		}
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}
	
	/**
	 * This method is used to delete records from the table during cleanup based on the given criteria.
	 * @param tableName
	 * @param uniqueCriteria
	 * @param value
	 * @throws DataAccessException
	 */
	public void deleteRecord(String tableName ,String uniqueCriteria, Object value) throws DataAccessException{
		
		DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
		Criteria criteria = new Criteria(Column.getColumn(tableName, uniqueCriteria),value,QueryConstants.EQUAL);
		deleteQuery.setCriteria(criteria);
		SyMUtil.getPersistence().delete(deleteQuery);
	}	
	
	/**
	 * This method is used to delete records from the table during cleanup based on the given criteria.
	 * @param tableName
	 * @param uniqueCriteria
	 * @param value
	 * @throws DataAccessException
	 */
	public void deleteRecordINCriteria(String tableName ,String uniqueCriteria, Object[] value) throws DataAccessException{
		
		DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
		// An empty value array is passed straight into the IN criteria, unlike
		// getRecordINCriteria, which skips the criteria when the array is empty.
		Criteria criteria = new Criteria(Column.getColumn(tableName, uniqueCriteria),value,QueryConstants.IN);
		deleteQuery.setCriteria(criteria);
		SyMUtil.getPersistence().delete(deleteQuery);
	}
	
	/**
	 * This Method is used to get Select Query to get Details of Policies and it's attached Filter and Custom Groups 
	 * @return SelectQuery
	 */
	public SelectQuery getDlpPolicyToCGFilterQuery() {
		// Every join uses join type 2, so a policy shows up only when the whole chain down to its
		// custom group relations exists.
		SelectQuery query = new SelectQueryImpl(Table.getTable("DLPPolicyDetails"));
		query.addJoin(new Join("DLPPolicyDetails", "Policy", new String[] { "DLP_POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
		query.addJoin(new Join("Policy", "CFGDataToPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
		query.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		query.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
		query.addJoin(new Join("FilterToCollection", "Filter", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
		query.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));	
		return query;
	}
	
	/**
	 * This Method is used to get Select Query to get Details of Corporate Boundary ,attached Policies and it's attached Filter and Custom Groups 
	 * @return SelectQuery
	 */
	public SelectQuery getCorpBoundToCGFilterQuery() {
		// Adds the corporate boundary join on top of the shared policy to custom group chain, so
		// both queries match the same set of policies.
		SelectQuery query = getDlpPolicyToCGFilterQuery();
		query.addJoin(new Join("DLPPolicyDetails", "CorporateBoundary", new String[] { "BOUNDARY_ID" }, new String[] { "BOUNDARY_ID" }, 2));
		return query;
	}
	
	/**
	 * This Method is used to get Select Query to get Details of Data Group ,attached Policies and it's attached Filter and Custom Groups 
	 * @return SelectQuery
	 */
	public SelectQuery getDataGroupToCGFilterQuery() {
		SelectQuery query = getDlpPolicyToCGFilterQuery();
		query.addJoin(new Join("DLPPolicyDetails", "DLPPolicyToClassificationRel", new String[] { "DLP_POLICY_ID" }, new String[] { "DLP_POLICY_ID" }, 2));
		query.addJoin(new Join("DLPPolicyToClassificationRel", "DataGroup", new String[] { "DATAGROUP_ID" }, new String[] { "DATAGROUP_ID" }, 2));
		return query;
	}
	
	/**
	 * This method is used to convert JSONObject to Properties
	 * @param propsJSON
	 * @return Properties Object
	 */
	public Properties jsonToProp(JSONObject propsJSON) {
		Properties prop = new Properties();
		// Values under these keys are read as JSON string arrays and stored as String[]; every
		// other key keeps the value as JSONObject returns it.
		List<String> stringArrayTypeKeys = new ArrayList<>(Arrays.asList("newlyAddedResources","removedResources","newlyAddedDomains","removedDomains"));
		try {
			Iterator keysIterator = propsJSON.keys();
			while (keysIterator.hasNext()) {
				String key = keysIterator.next().toString();
				if(stringArrayTypeKeys.contains(key)) {
					prop.put(key, new ObjectMapper().readValue(propsJSON.get(key).toString(), String[].class));
				}
				else {
				prop.put(key, propsJSON.get(key));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Class: DlpCommonUtil, Method: jsonToProp : Exception", e);
			// Any failure discards the partly filled Properties and returns null, so callers must
			// check for null.
			prop = null;
		}
		return prop;
	}
	
	/**  
	 * This method is used to replace the non-zero long values of the given column with their date strings
	 * 
	 * @param dobj
	 * @param tableName
	 * @param convcolumnName
	 * @return DataObject
	 */
	public DataObject changeLongToDate(DataObject dobj, String tableName, String convcolumnName)  {
		String methodName="changeLongToDate";
		try{
			Iterator rowIterator = dobj.getRows(tableName);		
			while(rowIterator.hasNext())
			{
				Row row = (Row)rowIterator.next();
				List columnNames = row.getColumns();
				Iterator iterator = columnNames.iterator();
				while (iterator.hasNext()) {
					String columnName = (String) iterator.next();
					if (columnName.equals(convcolumnName)) {
						// A null value makes new Date throw; the exception is logged and the loop
						// stops, so later rows keep their long values.
						Long columnContent = (Long)row.get(columnName);
						String updatedColumn = String.valueOf(new Date(columnContent));
						// Zero stays as the Long 0 rather than becoming the 1970 epoch date, so
						// the column can hold both Long and String values.
						if(columnContent!=0){row.set(columnName, updatedColumn);}
					}	
				}
			}
		}
		catch(Exception e){
			// Errors are only logged, and the same DataObject is returned either way, possibly
			// partly converted.
			LOGGER.log(Level.SEVERE, " {0} {1} Exception while getting the variables for tableName {2} convcolumnName {3} {4}",new Object[]{SOURCE_CLASS,methodName,tableName,convcolumnName,e});
		}
		return dobj;
	}
	
	/**  
	 * This method is used to get Select Query of managed security resources, optionally limited to the given customer
	 * 
	 * @param customerID
	 * @return selectQuery
	 */
	public SelectQuery getCustomerResourceSQ(Long customerID)	{
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
		Criteria joinCriteria = new Criteria(Column.getColumn("SecurityManagedResource","RESOURCE_ID") , Column.getColumn("ManagedComputer","RESOURCE_ID") , QueryConstants.EQUAL);
		// Status 61 is put in the join condition so only computers with that managed status are
		// kept by the inner join.
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),61,QueryConstants.EQUAL));
		query.addJoin(new Join("SecurityManagedResource","ManagedComputer",joinCriteria,Join.INNER_JOIN));
		
		joinCriteria = new Criteria(Column.getColumn("SecurityManagedResource","RESOURCE_ID") , Column.getColumn("Resource","RESOURCE_ID") , QueryConstants.EQUAL);
		// A null customer id leaves out the customer filter and covers resources of all customers.
		if(customerID!=null){
		joinCriteria=joinCriteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
		}
		
		query.addJoin(new Join("SecurityManagedResource","Resource",joinCriteria,Join.INNER_JOIN));
		return query;
	}
	
	/**  
	 * This method is used to get Select Query to get details of Resource and its attached Policy ,and along with Filter and Custom Groups details
	 * @param query
	 * @param cgIds
	 * @return selectQuery 
	 */
	public SelectQuery getAssociatedCustomGroupResourcesSQ(SelectQuery query, Long... cgIds) {
		
		// ResourcePolicy is joined from Resource when the query has that table, otherwise from
		// ResFileAudit; the query needs one of them.
		boolean hasResourceTable = query.getTableList().contains(new Table("Resource"));
		boolean hasResourceFileAuditTable = query.getTableList().contains(new Table("ResFileAudit"));
		
		if (!query.getTableList().contains(new Table("ResourcePolicy"))) {
			Join resourceTableJoin = new Join("Resource", "ResourcePolicy", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
			Join resFileAuditTableJoin = new Join("ResFileAudit", "ResourcePolicy", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
			
			Join resourcePolicyJoin=  null;
			
			if(hasResourceTable)	{
				resourcePolicyJoin = resourceTableJoin;
			}
			else if(hasResourceFileAuditTable)	{
				resourcePolicyJoin = resFileAuditTableJoin;
			}
			
			// When neither Resource nor ResFileAudit is in the query, resourcePolicyJoin stays null and
			// this addJoin receives null.
			query.addJoin(resourcePolicyJoin);
		}
		
		query.addJoin(new Join("ResourcePolicy", "CFGDataToPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));			
		query.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		Criteria joinCriteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("ConfigData", "CONFIG_DATA_ID"),QueryConstants.EQUAL );
		// only the DLP configuration (config id 2030)
		joinCriteria = joinCriteria.and(Column.getColumn("ConfigData", "CONFIG_ID"), DlpConstants.DLP, QueryConstants.EQUAL);
		query.addJoin(new Join("CfgDataToCollection", "ConfigData", joinCriteria, Join.INNER_JOIN));
		query.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
		joinCriteria = new Criteria(Column.getColumn("FilterToCollection", "FILTER_ID"), Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"),QueryConstants.EQUAL);
		// A null or empty cgIds keeps every custom group linked through the filter instead of
		// matching nothing.
		if (cgIds != null && cgIds.length != 0) {
			joinCriteria = joinCriteria.and(new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgIds, QueryConstants.IN));
		}
		// This is an inner join, so resources whose policy filters have no custom group relation
		// are dropped.
		query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", joinCriteria, Join.INNER_JOIN));
		
		return query;
	}

	/**  
	 * This method is used to get Select Query and add join with Manage Computer table for given Select Query
	 * @param query
	 * @return selectQuery 
	 */
	public SelectQuery addManageCompCheck(SelectQuery query) {
		// Expects a query that already holds ResourcePolicy, such as one built by
		// getAssociatedCustomGroupResourcesSQ.
		Criteria joinCriteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"),QueryConstants.EQUAL);
		// Same managed status 61 check as getCustomerResourceSQ, placed in the join so unmanaged
		// computers are left out.
		joinCriteria = joinCriteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
		query.addJoin(new Join("ResourcePolicy", "ManagedComputer",joinCriteria,Join.INNER_JOIN));
		return query;
	}
}
