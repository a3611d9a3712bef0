/*
 * Reads and writes DLP settings stored as name/value rows in DLPPARAMS, fronted by one HashMap
 * kept in the framework cache under DLP_PARAMS_CACHE. Per-customer values in CustomerParams are
 * read and written without the cache. Reads go to the cache first, fall back to the database and
 * store what they find. Writes persist to the database and then refresh the cached map. Every
 * cache change reads the current map, edits it and puts the whole map back. Database errors are
 * logged rather than thrown.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpParamUtil {

    private static final String DLP_PARAMS_CACHE = "DLP_PARAMS_CACHE";
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpParamUtil.class.getName();


    /**
     * Returns the cached value when it is non-blank. Otherwise it queries DLPPARAMS, stores the
     * result (possibly null) in the map and rewrites the cache. A null or whitespace-only value is
     * fetched from the database again on the next call, so a missing parameter is never answered
     * from the cache alone.
     */
    public static String getDlpParameter(String paramKey) {
        String paramValue;
        HashMap<String, String> systemParamsHash = getDlplParametersFromCache();
        paramValue = systemParamsHash.get(paramKey);
        if ((paramValue == null) || (paramValue.trim().length() <= 0)) {
            paramValue = getDlpParameterFromDB(paramKey);
            systemParamsHash.put(paramKey, paramValue);
            updateDlpParamsCache(systemParamsHash);
        }
        return paramValue;
    }



    private static void updateDlpParamsCache(HashMap<String, String> dlpParamsHash) {
        ApiFactoryProvider.getCacheAccessAPI().putCache(DLP_PARAMS_CACHE, dlpParamsHash, 2);
    }

    /**
     * Falls back to a new empty map when nothing is cached, so callers can always put into the
     * result.
     */
    private static HashMap<String, String> getDlplParametersFromCache() {

        HashMap<String, String> systemParamsHash = new HashMap<>();
        Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache(DLP_PARAMS_CACHE, 2);
        if (cacheObject != null) {
            systemParamsHash = (HashMap<String, String>) cacheObject;
        }
        return systemParamsHash;
    }

    /**
     * Uses the first DLPPARAMS row matching paramKey. It returns null both when no row exists and
     * when the query fails, so callers cannot tell the two cases apart.
     */
    private static String getDlpParameterFromDB(String paramKey) {
        DataObject systemParamsDO;
        Row systemParamRow;
        String paramValue;
        final String sourceMethod = "getDlpParameterFromDB";
        try {
            Criteria criteria = new Criteria(Column.getColumn("DLPPARAMS", "PARAM_NAME"), paramKey, QueryConstants.EQUAL, false);
            systemParamsDO = DataAccess.get("DLPPARAMS", criteria);
            systemParamRow = systemParamsDO.getRow("DLPPARAMS");
            if (systemParamRow == null) {
                return null;
            }
            paramValue = (String) systemParamRow.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " {0} {1} Caught exception while retrieving SyM Parameter: {2} from DB. {3}",
                    new Object[]{SOURCE_CLASS, sourceMethod, paramKey, ex});
        }
        return null;
    }

    /**
     * Inserts a DLPPARAMS row when none matches paramName and otherwise changes the existing
     * value, then persists. The cache is updated only after the database update returns, so a
     * failed write leaves the cached value as it was.
     */
    public static void updateDlpParameter(String paramName, String paramValue) {
        DataObject systemParamsDO;
        Row systemParamRow;
        final String sourceMethod = "updateDlpParameter";

        try {
            Criteria criteria = new Criteria(Column.getColumn("DLPPARAMS", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
            systemParamsDO = DataAccess.get("DLPPARAMS", criteria);
            systemParamRow = systemParamsDO.getRow("DLPPARAMS");
            if (systemParamRow == null) {
                systemParamRow = new Row("DLPPARAMS");
                systemParamRow.set("PARAM_NAME", paramName);
                systemParamRow.set("PARAM_VALUE", paramValue);
                systemParamsDO.addRow(systemParamRow);
                LOGGER.log(Level.INFO, " {0} {1} Parameter added in DB:- param name: {2} param value: {3}",
                        new Object[]{SOURCE_CLASS, sourceMethod, paramName, paramValue});
            } else {
                systemParamRow.set("PARAM_VALUE", paramValue);
                systemParamsDO.updateRow(systemParamRow);
                LOGGER.log(Level.INFO, " {0} {1} Parameter updated in DB:- param name: {2} param value: {3}",
                        new Object[]{SOURCE_CLASS, sourceMethod, paramName, paramValue});
            }
            SyMUtil.getPersistence().update(systemParamsDO);
            addOrUpdateDlpParamsCache(paramName, paramValue);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " {0} {1} Caught exception while updating Parameter: {2}  in DB. {3}",
                    new Object[]{SOURCE_CLASS, sourceMethod, paramName, ex});
        }
    }

    /**
     * Adds or replaces one key in the cached map. If that fails, the key is removed instead, so
     * the next getDlpParameter call reads it from the database.
     */
    private static void addOrUpdateDlpParamsCache(String paramKey, String paramValue) {
        HashMap<String, String> dlpParamHash = new HashMap<>();
        try {
            Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache(DLP_PARAMS_CACHE, 2);
            if (cacheObject != null) {
                dlpParamHash = (HashMap<String, String>) cacheObject;
            }
            dlpParamHash.put(paramKey, paramValue);
            updateDlpParamsCache(dlpParamHash);
        } catch (Exception ex) {
            dlpParamHash.remove(paramKey);
            updateDlpParamsCache(dlpParamHash);
        }
    }


    /**
     * Removes the cache entry before the database delete. If the delete then fails, the value is
     * simply reloaded from DLPPARAMS on the next read.
     */
    public static void deleteDlpParameter(String paramKey) {
        try {
            deleteDlpParamFromCache(paramKey);
            Criteria criteria = new Criteria(Column.getColumn("DLPPARAMS", "PARAM_NAME"), paramKey, QueryConstants.EQUAL, false);
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, " Caught exception while deleting Dlp Parameter: {0}  from DB. {1}",
                    new Object[]{paramKey, ex});
        }
    }

    private static void deleteDlpParamFromCache(String paramKey) {

        HashMap<String, String> DlpParamHash = new HashMap<>();
        Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache(DLP_PARAMS_CACHE, 2);
        if (cacheObject != null) {
            DlpParamHash = (HashMap<String, String>) cacheObject;
        }
        DlpParamHash.remove(paramKey);
        updateDlpParamsCache(DlpParamHash);
    }

    /**
     * Fetches paramName rows for all given customers in one query, then matches each customer in
     * memory. Customers without a row always map to null; customers with a row map to their value
     * only when includeOnlyAbsent is false. For example, customers [1, 2] where only 1 has a row
     * give {1=v, 2=null}, or {2=null} when includeOnlyAbsent is true. On an exception, whatever
     * was collected so far is returned.
     */
    public static HashMap<Long, String> getDlpCustomerParamFromDB(String paramName, List<Long> customerIds, boolean includeOnlyAbsent) {
        DataObject dlpCustParamDO;
        Row dlpCustParamRow;
        String paramValue;
        final String sourceMethod = "getDlpAllCustomerParamFromDB";
        HashMap<Long, String> paramMap = new HashMap<>();

        try {
            Column paramCol = Column.getColumn("CustomerParams", "PARAM_NAME");
            Column cIdCol = Column.getColumn("CustomerParams", "CUSTOMER_ID");
            Criteria criteria = new Criteria(paramCol, paramName, QueryConstants.EQUAL, false).and(cIdCol, customerIds.toArray(), QueryConstants.IN, false);
            dlpCustParamDO = DataAccess.get("CustomerParams", criteria);
            for (Long customerId : customerIds) {
                dlpCustParamRow = dlpCustParamDO.getRow("CustomerParams", new Criteria(new Column("CustomerParams", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                if (dlpCustParamRow != null) {
                    if(!includeOnlyAbsent) {
                        paramValue = (String) dlpCustParamRow.get("PARAM_VALUE");
                        paramMap.put(customerId, paramValue);
                    }
                } else {
                    paramMap.put(customerId, null);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} :: {1} : Caught exception while retrieving CUSTOMERPARAMS: {2} from DB.", new Object[]{SOURCE_CLASS, sourceMethod, paramName});
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
        return paramMap;
    }

    /**
     * Loads the existing rows for every key in one query. It then adds a row for each customer
     * that lacks one and updates the rest. All changes are collected in one DataObject and written
     * by the single update call after the loop.
     */
    public static void updateDlpCustomerParam(String paramName, HashMap<Long, String> customerValueMap) {
        DataObject dlpCustParamDO;
        Row dlpCustParamRow;
        final String sourceMethod = "updateDlpAllCustomerParam";

        try {
            Column paramCol = Column.getColumn("CustomerParams","PARAM_NAME");
            Column cIdCol = Column.getColumn("CustomerParams","CUSTOMER_ID");
            Criteria criteria = new Criteria(paramCol, paramName, QueryConstants.EQUAL, false)
                    .and(cIdCol, customerValueMap.keySet().toArray(), QueryConstants.IN, false);
            dlpCustParamDO = DataAccess.get("CustomerParams", criteria);

            for (Long customerID : customerValueMap.keySet()) {
                dlpCustParamRow = dlpCustParamDO.getRow("CustomerParams", new Criteria(new Column("CustomerParams","CUSTOMER_ID"),
                        customerID, QueryConstants.EQUAL));
                if (dlpCustParamRow == null) {
                    dlpCustParamRow = new Row("CustomerParams");
                    dlpCustParamRow.set("PARAM_NAME", paramName);
                    dlpCustParamRow.set("PARAM_VALUE", customerValueMap.get(customerID));
                    dlpCustParamRow.set("CUSTOMER_ID", customerID);
                    dlpCustParamDO.addRow(dlpCustParamRow);
                } else {
                    dlpCustParamRow.set("PARAM_VALUE", customerValueMap.get(customerID));
                    dlpCustParamDO.updateRow(dlpCustParamRow);
                }
                LOGGER.log(Level.INFO, "{0} :: {1} : Parameter added in CUSTOMERPARAMS:- param name: {2},  param value: {3}, Customer ID: {4}",
                        new Object[]{SOURCE_CLASS, sourceMethod, paramName, customerValueMap.get(customerID), customerID});
            }

            SyMUtil.getPersistence().update(dlpCustParamDO);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} :: {1} : Caught exception while updating CUSTOMERPARAMS: {2} from DB.", new Object[]{SOURCE_CLASS, sourceMethod, paramName});
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
    }
}
