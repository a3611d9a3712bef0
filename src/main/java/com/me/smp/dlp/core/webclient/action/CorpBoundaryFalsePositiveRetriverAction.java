/*
 * Narrows the query behind the CorpBoundaryFalsePositiveDetails view from request parameters, then
 * hands it to the parent retriever. It starts from an OVERRIDE_TYPE criterion on
 * ResFPCorporateBoundary. It can restrict rows to the resources of a custom group the login may
 * access, and to one boundary type. It then wraps the query for managed computers on the supported
 * platforms and orders it by EVENT_TIME, newest first. Any other view reaches super.setCriteria
 * untouched.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CorpBoundaryFalsePositiveRetriverAction extends DCViewRetrieverAction
{
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        // Only the view id CorpBoundaryFalsePositiveDetails, compared case-sensitively, triggers
        // the extra filtering below.
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        String value = request.getParameter("boundaryTypeID");
        String cgValue = request.getParameter("cgID");
        Long boundaryTypeID=null;
        
        if (viewName.equals("CorpBoundaryFalsePositiveDetails")) 
        {
            try
            {
                // This base criterion is kept in every case; the boundary-type filter is ANDed
                // onto it instead of replacing it.
                Criteria criteria = new Criteria(new Column("ResFPCorporateBoundary", "OVERRIDE_TYPE"),DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8);
  
                //if custom group ID given
                if (cgValue != null && !cgValue.isEmpty() && !cgValue.equalsIgnoreCase("all")) 
                {
                    // An empty value or "all" in any case skips the group filter; a value such as
                    // "abc" throws here and is rethrown by the NumberFormatException handler.
                    Long customGroupID = Long.parseLong(cgValue);
                    SMPResourceService smpResourceService = new SMPResourceService();
                    // The result of this call is not used, so only an exception from it can stop
                    // the query being built.
                    smpResourceService.isCGAccessible(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), customGroupID, "EndpointDLP", true);
                    // The returned query replaces the local reference, so every later step builds
                    // on the group-restricted query.
                    selectQuery = new DlpCommonUtil().getAssociatedCustomGroupResourcesSQ(selectQuery, customGroupID);
                }

                //If boundary type filter available
                if (value != null && !value.isEmpty()) 
                {
                    // For example boundaryTypeID=3 yields a BOUNDARY_TYPE criterion with 3L, ANDed
                    // with the OVERRIDE_TYPE criterion.
                    boundaryTypeID = Long.parseLong(value);
                    Criteria valCriteria = new Criteria(new Column("ResFileAudit", "BOUNDARY_TYPE"), boundaryTypeID, 0);
                    criteria = criteria.and(valCriteria);
                }

                // The sort column and criteria are applied after this reassignment so that they
                // land on the wrapped query.
                selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
                selectQuery.addSortColumn(new SortColumn("ResFileAudit", "EVENT_TIME", false));
                selectQuery.setCriteria(criteria);
            }
            catch (DCAPIException e)
            {
                // Access and API errors are rethrown so the view fails, as are non-numeric
                // filters below; every other exception is only logged and the query goes on
                // partly built.
                throw new RuntimeException(e.getErrorMsg());
            }
            catch (NumberFormatException ex)
            {
                LOGGER.log(Level.WARNING,"CorpBoundaryFalsePositiveRetriverAction : setCriteria : Invalid numeric request parameter for View:",ex);
                throw ex;
            }
            catch (Exception ex)
            {
                // No rethrow here, so whatever selectQuery holds at this point still reaches the
                // parent.
                LOGGER.log(Level.WARNING,"CorpBoundaryFalsePositiveRetriverAction : setCriteria : Exception occurred while setting criteria for View:",ex);
            }
        }
        // This runs for every view id, with the possibly replaced query object.
        super.setCriteria(selectQuery, viewCtx);
    }
}
