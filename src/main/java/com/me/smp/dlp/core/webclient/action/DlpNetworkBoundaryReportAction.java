/*
 * Builds the whole query for the DlpNetworkBoundaryReport view, choosing the base table, the
 * displayed value column and a custom-group count table from the boundaryCategoryFilter request
 * parameter. Each branch joins its base table to a count table obtained from DlpWebClientUtil. The
 * usbPrinters and devices branches first join DLPDevices to a DCM derived table whose column names
 * are read from the DCM metadata API. After the branch, the value column is aliased VALUE and
 * selected together with CGCOUNT. The parent's query building is not called, and other views get
 * null.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.smp.dlp.core.constants.DlpCorpBoundaryConstants;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpNetworkBoundaryReportAction extends DCViewRetrieverAction {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Exceptions are logged and not rethrown. A missing boundaryCategoryFilter fails on the first
     * equals and returns null. An unrecognised value leaves valueColumn null, so aliasing it fails
     * and null is returned. A failure after the query object exists returns that partly built
     * query.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = null;
        String viewName = viewContext.getUniqueId();
        HttpServletRequest request = viewContext.getRequest();
        try {
            if (viewName.equals("DlpNetworkBoundaryReport")) {
                Column valueColumn = null;
                Column cgCountColumn = null;
                DerivedTable cgCountTable = null;
                String categoryFilter = request.getParameter("boundaryCategoryFilter");
                DlpWebClientUtil dlpWebClientUtil = new DlpWebClientUtil();
                if (categoryFilter.equals("emailDomains")) {
                    selectQuery = new SelectQueryImpl(Table.getTable("DLPEmailDomains"));
                    valueColumn = new Column("DLPEmailDomains", "EMAIL_DOMAIN");
                    cgCountTable = dlpWebClientUtil.getGCcountForCorpBoundaryCategory("emailDomains");
                    selectQuery.addJoin(new Join(Table.getTable("DLPEmailDomains"), cgCountTable,new String[]{"EMAIL_DOMAIN_ID"}, new String[]{"EMAIL_DOMAIN_ID"}, 2));
                }
                else if (categoryFilter.equals("webDomains")) {
                    selectQuery = new SelectQueryImpl(Table.getTable("DLPWebDomains"));
                    valueColumn = new Column("DLPWebDomains", "WEB_DOMAIN_VAL");
                    cgCountTable = dlpWebClientUtil.getGCcountForCorpBoundaryCategory("webDomains");
                    // Unlike the other categories, this join pairs WEB_DOMAIN_ID on the domain
                    // table with DLP_WEB_DOMAIN_ID on the count table.
                    selectQuery.addJoin(new Join(Table.getTable("DLPWebDomains"), cgCountTable,new String[]{"WEB_DOMAIN_ID"}, new String[]{"DLP_WEB_DOMAIN_ID"}, 2));
                }
                else if (categoryFilter.equals("products")) {
                    selectQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
                    valueColumn = new Column("ACPProductDetails", "PRODUCT_NAME");
                    cgCountTable = dlpWebClientUtil.getGCcountForCorpBoundaryCategory("products");
                    selectQuery.addJoin(new Join(Table.getTable("ACPProductDetails"), cgCountTable,new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                }
                else if (categoryFilter.equals("networkPrinters")) {
                    selectQuery = new SelectQueryImpl(Table.getTable("DLPNetworkPrinters"));
                    valueColumn = new Column("DLPNetworkPrinters", "PRINTER_NAME");
                    cgCountTable = dlpWebClientUtil.getGCcountForCorpBoundaryCategory(("networkPrinters"));
                    selectQuery.addJoin(new Join(Table.getTable("DLPNetworkPrinters"), cgCountTable,new String[]{"PRINTER_ID"}, new String[]{"PRINTER_ID"}, 2));
                }
                else if(categoryFilter.equals("usbPrinters") || categoryFilter.equals("devices")) {
                    // The DCM table and its column names come from the metadata API. Each name is
                    // looked up by key in the returned map, and a missing key fails on toString
                    // and ends in the catch block.
                    DerivedTable dcmTable = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTable();
                    HashMap columnNames = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
                    String deviceInstancePath = columnNames.get("deviceInstancePath").toString();
                    String deviceTypeID = columnNames.get("deviceTypeID").toString();
                    String deviceInstanceID = columnNames.get("deviceInstanceID").toString();
                    String deviceInstanceDetailsTypeID = columnNames.get("deviceInstanceDetailsTypeID").toString();
                    selectQuery = new SelectQueryImpl(Table.getTable("DLPDevices"));
                    // The value column refers to the DCM derived table as dcmTable, the same name
                    // used in the criteria and in the count-table join below.
                    valueColumn = new Column("dcmTable", deviceInstancePath);
                    selectQuery.addJoin(new Join(Table.getTable("DLPDevices"), dcmTable, new String[]{"DEVICE_INSTANCE_ID"}, new String[]{deviceInstanceID}, 1));
                    Criteria criteria = null;
                    if(categoryFilter.equals("usbPrinters")) {
                        criteria = new Criteria(Column.getColumn("dcmTable", deviceInstanceDetailsTypeID), DlpCorpBoundaryConstants.PRINTER_TYPEID, 0);
                        // Matches a printer by either the DCM detail type or the type kept in DLPDevices.
                        criteria = criteria.or(new Criteria(Column.getColumn("DLPDevices", "DEVICE_TYPE_ID"), DlpCorpBoundaryConstants.PRINTER_TYPEID, 0));
                    }
                    else if(categoryFilter.equals("devices")) {
                        // A device matches when either the DCM type column or
                        // DLPDevices.DEVICE_TYPE_ID holds CDROM_TYPEID or DISKDRIVE_TYPEID, each
                        // compared with comparator 8 against the array.
                        List<Long> typeIDs = new ArrayList();
                        typeIDs.add(DlpCorpBoundaryConstants.CDROM_TYPEID);
                        typeIDs.add(DlpCorpBoundaryConstants.DISKDRIVE_TYPEID);
                        criteria = new Criteria(Column.getColumn("dcmTable", deviceTypeID), typeIDs.toArray(),8);
                        criteria = criteria.or(new Criteria(Column.getColumn("DLPDevices", "DEVICE_TYPE_ID"), typeIDs.toArray(), 8));
                    }
                    selectQuery.setCriteria(criteria);
                    // Both device categories, usbPrinters and devices, request the count table
                    // built for usbPrinters. It is joined from the DCM table's instance id column
                    // rather than from DLPDevices.
                    cgCountTable = dlpWebClientUtil.getGCcountForCorpBoundaryCategory("usbPrinters");                   
                    selectQuery.addJoin(new Join(Table.getTable("dcmTable"), cgCountTable, new String[]{deviceInstanceID}, new String[]{"DEVICE_INSTANCE_ID"}, 2));
                }
                // CGCOUNT is read from a table named cgCountTable, so the derived table returned
                // for every category must carry that name.
                cgCountColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
                valueColumn.setColumnAlias("VALUE");
                selectQuery.addSelectColumn(valueColumn);
                selectQuery.addSelectColumn(cgCountColumn);
            }
        }
        catch (final Exception ex) {
            LOGGER.log(Level.WARNING, "DlpNetworkBoundaryReportAction : fetchAndCacheSelectQuery : Exception :", ex);
        }
        return selectQuery;
    }
    }
