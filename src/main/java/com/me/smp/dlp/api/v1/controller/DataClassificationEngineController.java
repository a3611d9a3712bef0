/*
 * Serves DLP data classification reference lists under dlp/data-classification: data categories,
 * data classes and countries. Each GET endpoint creates a new DataClassificationService, wraps the
 * returned list in a one-entry map and returns it with that endpoint's vendor media type. Failures
 * are logged and rethrown as DCAPIException with INTERNAL_ERROR, and the underlying exception's
 * message is included in the error text.
 */
package com.me.smp.dlp.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.dlp.api.v1.model.DataCategoryBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataClassBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DlpCountryBean;
import com.me.smp.dlp.api.v1.service.DataClassificationService;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("dlp/data-classification")
public class DataClassificationEngineController {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DataClassificationEngineController.class.getName();

    /**
     * Returns the predefined categories under the key dataCategories. No customer ID is read or
     * passed to the service.
     */
    @GET
    @Path("/data-categories")
    @Produces("application/getDataCategory.v1+json")
    public HashMap<String, Object> getDataCategory() throws DCAPIException {
        String sourceMethod = "getDataCategory";
        HashMap<String, Object> dataCategories = new HashMap<>();
        try {
            List<DataCategoryBean> dataCategoryBeanList = new DataClassificationService().getPredefinedDataCategory();
            dataCategories.put("dataCategories", dataCategoryBeanList);
            return dataCategories;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            // The error text ends with the exception's own message. An exception whose
            // getMessage() is null gives text ending in ":: null".
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching DataCategory :: " + exception.getMessage());
        }
    }

    /**
     * Returns the data classes under the key dataClasses. Error handling is the same as
     * getDataCategory, with the message appended.
     */
    @GET
    @Path("/data-classes")
    @Produces("application/getDataClass.v1+json")
    public HashMap<String, Object> getDataClass() throws DCAPIException {
        String sourceMethod = "getDataClass";
        HashMap<String, Object> dataClasses = new HashMap<>();
        try {
            List<DataClassBean> dataClassBeanList = new DataClassificationService().getDataClass();
            dataClasses.put("dataClasses", dataClassBeanList);
            return dataClasses;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching DataClass :: " + exception.getMessage());
        }
    }

    /**
     * Returns the country list under the key countries. As with the other two endpoints, the
     * service is called without a customer ID.
     */
    @GET
    @Path("/countries")
    @Produces("application/getDlpCountries.v1+json")
    public HashMap<String, Object> getDlpCountries() throws DCAPIException {
        String sourceMethod = "getDlpCountries";
        HashMap<String, Object> dlpCounties = new HashMap<>();
        try {
            List<DlpCountryBean> dlpCountryBeanList = new DataClassificationService().getDlpCountries();
            dlpCounties.put("countries", dlpCountryBeanList);
            return dlpCounties;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching Countries :: " + exception.getMessage());
        }
    }
}
