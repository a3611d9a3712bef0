// Stand-in for the host server's per-customer parameters; rows of the host table CustomerParams (PARAM_NAME matched case-insensitively, upsert by name and customer).
package com.me.devicemanagement.framework.server.csv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Parameters are rows of "CustomerParams"(PARAM_NAME, PARAM_VALUE, CUSTOMER_ID), read and written
 * through the persistence stand-in. Database failures surface as IllegalStateException.
 */
public class CustomerParamsHandler {

    private static final String TABLE = "CustomerParams";

    private static final CustomerParamsHandler INSTANCE = new CustomerParamsHandler();

    private CustomerParamsHandler() {
    }

    public static CustomerParamsHandler getInstance() {
        return INSTANCE;
    }

    /** The value of the customer's parameter; null when absent. */
    public String getParameterValue(String paramName, Long customerId) {
        try {
            Row row = SyMUtil.getPersistence().get(TABLE, criteria(paramName, customerId)).getRow(TABLE);
            return row == null ? null : (String) row.get("PARAM_VALUE");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read customer parameter " + paramName + " of customer " + customerId, e);
        }
    }

    /** Adds the parameter for the customer, or updates its value when the customer has it already. */
    public synchronized void addOrUpdateParameter(String paramName, String paramValue, Long customerId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(TABLE, criteria(paramName, customerId));
            Row row = dataObject.getRow(TABLE);
            if (row == null) {
                row = new Row(TABLE);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                row.set("CUSTOMER_ID", customerId);
                dataObject.addRow(row);
            } else {
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            throw new IllegalStateException("cannot store customer parameter " + paramName + " of customer " + customerId, e);
        }
    }

    private static Criteria criteria(String paramName, Long customerId) {
        return new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL, false)
                .and(Column.getColumn(TABLE, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }
}
