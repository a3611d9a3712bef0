// Stand-in for the host server's customer context; single-customer on-premise host (not SAS, not MSP), customers read from the host table CustomerInfo, the DLP add-on flag kept in SyMParameter.
package com.me.devicemanagement.framework.server.customer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.examplehost.HostSession;

/**
 * The current customer is the one the example host bound to the thread ({@link HostSession},
 * default 1). The DLP add-on flag is the system parameter "isDLPAddonEnabled": false until
 * {@link #setIsDLPAddonEnabledProperty(String)} (called only by the module's add-on and licence
 * code) stores "true".
 */
public class CustomerInfoUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomerInfoUtil.class.getName());

    /** System parameter (table SyMParameter) holding the DLP add-on flag. */
    public static final String DLP_ADDON_PARAM = "isDLPAddonEnabled";

    /** SaaS mode: the example host is an on-premise server. */
    public static boolean isSAS = false;

    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    private CustomerInfoUtil() {
    }

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isSAS() {
        return isSAS;
    }

    /** Managed-service-provider (multi-tenant) mode: never, the example host serves one customer. */
    public boolean isMSP() {
        return false;
    }

    /** Standalone DLP product edition: no, the module runs as the EndpointDLP add-on of the host. */
    public static boolean isDLPProduct() {
        return false;
    }

    /** True only when the system parameter isDLPAddonEnabled holds "true". */
    public static boolean isDLPAddonEnabled() {
        try {
            return "true".equalsIgnoreCase(SyMUtil.getSyMParameterFromDB(DLP_ADDON_PARAM));
        } catch (SyMException e) {
            LOGGER.log(Level.SEVERE, "cannot read the DLP add-on flag; treated as disabled", e);
            return false;
        }
    }

    /** Stores the DLP add-on flag ("true"/"false") as the system parameter isDLPAddonEnabled. */
    public static void setIsDLPAddonEnabledProperty(String value) {
        try {
            SyMUtil.updateSyMParameter(DLP_ADDON_PARAM, value);
        } catch (SyMException e) {
            throw new IllegalStateException("cannot store the DLP add-on flag", e);
        }
    }

    /** The customer bound to the current thread (request or worker); the default customer outside. */
    public Long getCustomerId() {
        return HostSession.customerId();
    }

    /** The lowest customer id in CustomerInfo (the single customer of the host); null when the table is empty. */
    public Long getDefaultCustomer() {
        List<Long> ids = getCustomerIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** Every customer id in CustomerInfo, ascending. */
    public List<Long> getCustomerIdList() {
        List<Long> ids = new ArrayList<>();
        for (Row row : customerRows()) {
            ids.add((Long) row.get("CUSTOMER_ID"));
        }
        return ids;
    }

    public List<Long> getAllCustomerIDs() {
        return getCustomerIdList();
    }

    public Long[] getCustomers() {
        return getCustomerIdList().toArray(new Long[0]);
    }

    /** One Properties per customer with CUSTOMER_ID (Long) and CUSTOMER_NAME (String, when set), ascending by id. */
    public List getCustomerInfoList() {
        List<Properties> customers = new ArrayList<>();
        for (Row row : customerRows()) {
            Properties customer = new Properties();
            customer.put("CUSTOMER_ID", row.get("CUSTOMER_ID"));
            Object name = row.get("CUSTOMER_NAME");
            if (name != null) {
                customer.put("CUSTOMER_NAME", name);
            }
            customers.add(customer);
        }
        return customers;
    }

    /** The customer owning the resource (Resource.CUSTOMER_ID); null for an unknown resource. */
    public Long getCustomerIDForResID(Long resourceId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            Row row = SyMUtil.getPersistence().get(query).getRow("Resource");
            return row == null ? null : (Long) row.get("CUSTOMER_ID");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the customer of resource " + resourceId, e);
        }
    }

    private static List<Row> customerRows() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
            query.addSortColumn(new SortColumn("CustomerInfo", "CUSTOMER_ID", true));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            List<Row> rows = new ArrayList<>();
            Iterator it = dataObject.getRows("CustomerInfo");
            while (it.hasNext()) {
                rows.add((Row) it.next());
            }
            return rows;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the customers (CustomerInfo)", e);
        }
    }
}
