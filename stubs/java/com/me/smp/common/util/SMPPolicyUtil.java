// Stand-in for the host server's policy clean-up helper; removes, through the configuration's own API (dlp-module.properties config.api.<id>), the collections of a configuration that target groups other than the free edition's group.
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.dc.server.factory.ConfigAPIFactory;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.smp.examplehost.HostConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * On a free edition only one custom group may receive configurations. Which group that is, is the
 * customer parameter {@value #FREE_EDITION_CG_PARAM} (CustomerParams; nothing in the example host
 * sets it, so without it every collection counts as targeting other groups). A collection is
 * removed by the configuration's API class, bound in dlp-module.properties as
 * {@code config.api.<configId>}, which deletes the collection and its files.
 */
public class SMPPolicyUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPPolicyUtil.class.getName());
    private static final String FREE_EDITION_CG_PARAM = "FREE_EDITION_CG_ID";

    public SMPPolicyUtil() {
    }

    /**
     * Deletes every live collection of the configuration id for the customer that targets a custom
     * group other than the free edition's group. Failures are logged.
     */
    public void clearAllCollectionWithoutFreeEditionCGTarget(int configId, Long customerId) {
        try {
            String freeGroup = customerId == null ? null : CustomerParamsHandler.getInstance().getParameterValue(FREE_EDITION_CG_PARAM, customerId);
            Long freeGroupId = freeGroup == null || freeGroup.trim().isEmpty() ? null : Long.valueOf(freeGroup.trim());

            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Collection", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID", "GROUP_RESOURCE_ID"));
            query.addSortColumn(new SortColumn(Column.getColumn("Collection", "COLLECTION_ID"), true));

            Map<Long, List<Long>> targets = new LinkedHashMap<>();
            DMDataSetWrapper rows = DMDataSetWrapper.executeQuery(query);
            while (rows.next()) {
                targets.computeIfAbsent((Long) rows.getValue("COLLECTION_ID"), key -> new ArrayList<>())
                        .add((Long) rows.getValue("GROUP_RESOURCE_ID"));
            }
            List<Long> toClear = new ArrayList<>();
            for (Map.Entry<Long, List<Long>> entry : targets.entrySet()) {
                for (Long groupId : entry.getValue()) {
                    if (!groupId.equals(freeGroupId)) {
                        toClear.add(entry.getKey());
                        break;
                    }
                }
            }
            if (toClear.isEmpty()) {
                return;
            }
            String apiClass = HostConfig.get("config.api." + configId);
            if (apiClass == null) {
                LOGGER.log(Level.WARNING, "No configuration API bound for config {0}; collections {1} not cleared", new Object[]{configId, toClear});
                return;
            }
            ConfigAPIFactory api = (ConfigAPIFactory) Class.forName(apiClass.trim()).getDeclaredConstructor().newInstance();
            for (Long collectionId : toClear) {
                api.deleteCollection(collectionId);
                LOGGER.log(Level.INFO, "Cleared collection {0} of config {1} (customer {2}): not targeted to the free edition group",
                        new Object[]{collectionId, configId, customerId});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot clear the collections of config " + configId + " for customer " + customerId, e);
        }
    }
}
