/*
 * Builds queries over business-override records and reads override statistics from them.
 * getOverrideSQ supplies the shared join chain from ResBusinessOverride through EventFiles and
 * ResFileAudit to Resource, optionally narrowed by customer and custom group. getOverrideAudits
 * wraps that chain in security-managed and role-based filters plus a per-justification count,
 * while getOverRideCount counts it without those filters. The other methods give an OVERRIDE_TYPE
 * criterion and one EmailDLP record with its resource name.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FalsePositiveUtil {

	public static final String SOURCE_CLASS = FalsePositiveUtil.class.getName();
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

	/**
	 * The table name is a parameter so that the same OVERRIDE_TYPE criterion against
	 * FALSE_POSITIVE_CRITERIA fits whichever table the caller queries.
	 */
	public Criteria getFalsePositiveCriteria(String tableName) {
		return new Criteria(Column.getColumn(tableName, "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8);
	}

	public SelectQuery getOverrideSQ(Long customGroupID, Long customerID) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResBusinessOverride"));
		query.addJoin(new Join("ResBusinessOverride", "EventFiles", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, 2));

		query.addJoin(new Join("EventFiles", "ResFileAudit", new String[] { "FILE_AUDIT_ID" }, new String[] { "FILE_AUDIT_ID" }, 2));
		// The customer filter goes into the Resource join condition rather than the query
		// criteria; a null customerID leaves the join matching on RESOURCE_ID alone.
		Criteria joinCriteria = new Criteria(Column.getColumn("ResFileAudit", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), 0);

		if (customerID != null) {
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
		}
		query.addJoin(new Join("ResFileAudit", "Resource", joinCriteria, 2));

		// A null customGroupID skips both the group narrowing and the managed-computer check. No
		// select columns are added here, so each caller chooses its own.
		if (customGroupID != null) {
			DlpCommonUtil dlpCommonUtil = new DlpCommonUtil();
			query = dlpCommonUtil.getAssociatedCustomGroupResourcesSQ(query, customGroupID);
			query = dlpCommonUtil.addManageCompCheck(query);
		}
		return query;
	}

	public List<Map<String, Object>> getOverrideAudits(Long customGroupID, Long customerID) throws QueryConstructionException, SQLException {
		String sourceMethod = "getOverrideAudits";
		List<Map<String, Object>> list = null;
		try {
			// The caller's login ID feeds the RBCA filter applied a few lines below, so the counts
			// depend on which user calls.
			final Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			SelectQuery query = getOverrideSQ(customGroupID, customerID);
			query = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(query, DlpConstants.DLP_SUPPORTED_PLATFORM);
			query = RBCAQueryProvider.getRBCAQueryUsingCG(query, loginId);

			// Groups override rows by JUSTICATION_ID and counts FILE_ID per group; for example,
			// three override rows pointing at one justification become one row with COUNT 3.
			final Column distinctValue = Column.getColumn("ResBusinessOverride", "JUSTICATION_ID");
			final List<Column> groupBy = new ArrayList<>();
			query.addSelectColumn(distinctValue);
			groupBy.add(distinctValue);

			Column column = Column.getColumn("ResBusinessOverride", "FILE_ID");
			column = column.count();
			query.addSelectColumn(column);
			column.setColumnAlias("COUNT");

			final GroupByClause groupByClause = new GroupByClause(groupBy);
			query.setGroupByClause(groupByClause);

			// The grouped query becomes the derived table countTable, joined to DLPJustification
			// on JUSTICATION_ID so each count is paired with its justification's columns.
			final DerivedTable overrideCountTable = new DerivedTable("countTable", query);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPJustification"));

			selectQuery.addJoin(new Join(Table.getTable("DLPJustification"), overrideCountTable, new String[] { "JUSTICATION_ID" }, new String[] { "JUSTICATION_ID" }, 2));

			final Column overrideCountColumn = Column.getColumn("countTable", "COUNT", "COUNT");
			selectQuery.addSelectColumn(overrideCountColumn);
			selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "*"));

			final RelationalAPI relapi = RelationalAPI.getInstance();
			list = new ArrayList<>();
			try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, conn);) {

				while (dataSet.next()) {
					final Map<String, Object> map = new HashMap<>();
					// Values are read by position: element1 is COUNT, while element2 and element3
					// are the first two columns that DLPJustification.* expands to, so reordering
					// the select columns changes what callers receive.
					map.put("element1", dataSet.getValue(1));
					map.put("element2", dataSet.getValue(2));
					map.put("element3", dataSet.getValue(3));
					list.add(map);
				}
			} catch (final QueryConstructionException | SQLException exception) {
				LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
				// The rethrown exception is caught by the outer handler and logged again, so it
				// does not leave this method; callers get the rows read so far, or null if the
				// failure came before the list was created.
				throw exception;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " {0} {1} Exception in getting override distribution data :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
		}
		return list;
	}

	/**
	 * Same base query as getOverrideAudits but without the security-managed or role-based filters;
	 * the result is the size of what DBUtil.executeCountQuery returns for it.
	 */
	public Integer getOverRideCount(Long customGroupID, Long customerID) {
		SelectQuery query = getOverrideSQ(customGroupID, customerID);
		query.addSelectColumn(Column.getColumn("ResBusinessOverride", "*"));
		return DBUtil.executeCountQuery(query).size();
	}

	/**
	 * Fetches one EmailDLP record by EMAIL_DETAIL_ID, returning all its columns but only
	 * RESOURCE_ID and NAME from the joined Resource.
	 */
	public DataObject getEmailDlPDetails(Long detailID) throws DataAccessException {
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
		final Criteria criteria = new Criteria(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"), detailID, 0);

		final Join resourceJoin = new Join("EmailDLP", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
		selectQuery.addJoin(resourceJoin);

		selectQuery.setCriteria(criteria);

		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
		return SyMUtil.getPersistence().get(selectQuery);

	}

}
