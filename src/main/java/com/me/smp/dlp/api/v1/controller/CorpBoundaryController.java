/*
 * Exposes DLP corporate-boundary lists over REST under dlp/corpboundary. Each GET endpoint builds
 * a new CorpBoundaryService, fetches one kind of entry and returns it in a one-entry map whose key
 * names the list. The POST endpoint registers a product through the DLP metadata API and returns
 * it with its new ID. A failure inside an endpoint's try block is logged with the class and method
 * name and rethrown as a DCAPIException, so clients see a fixed message instead of the underlying
 * error.
 */
package com.me.smp.dlp.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.BrowserBean;
import com.me.smp.dlp.api.v1.model.DeviceBean;
import com.me.smp.dlp.api.v1.model.EmailDomainBean;
import com.me.smp.dlp.api.v1.model.NetworkPrinterBean;
import com.me.smp.dlp.api.v1.model.ProductBean;
import com.me.smp.dlp.api.v1.model.WebDomainBean;
import com.me.smp.dlp.api.v1.service.CorpBoundaryService;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("dlp/corpboundary")
public class CorpBoundaryController {

    /**
     * This logger name is also used by the other DLP controllers. SOURCE_CLASS fills the class
     * slot in every log message here.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = CorpBoundaryController.class.getName();

    /**
     * The customer comes from CustomerInfoUtil rather than from the request, and the service's
     * second argument is passed as null. Any exception, including one from the customer lookup,
     * becomes INTERNAL_ERROR with a generic message.
     */
    @GET
    @Path("products")
    @Produces("application/products.v1+json")
    public HashMap<String, Object> getAllProducts() throws DCAPIException {
        String sourceMethod = "getAllProducts";
        HashMap<String, Object> response = new HashMap<>();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            List<ProductBean> productBeans = new CorpBoundaryService().getProducts(customerID, null);
            response.put("products", productBeans);
            return response;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0}  method : {1} : Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Product Details");
        }
    }

    /**
     * The customer and user IDs are read from the request context before the try block, so a
     * failure there propagates unwrapped. The product is serialized with fetchAsJSON, and the
     * metadata API returns its ID as a string. Long.parseLong turns that string into the bean's
     * productID. A non-numeric string throws NumberFormatException, which ends in the generic
     * message below.
     */
    @POST
    @Path("products")
    @Produces("application/products.v1+json")
    public ProductBean addProduct(@Context ContainerRequestContext requestContext, ProductBean product) throws DCAPIException {
        String sourceMethod = "addProduct";
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        Long techId = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
        try {
            product.setProductID(Long.parseLong(DLPApiFactoryProvider.getDLPMetaDataApi().getProductVendorID(customerID, techId, product.fetchAsJSON())));
            return product;
        } catch (DCAPIException exception) {
            LOGGER.log(Level.SEVERE, "class : {0}  method : {1} : Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, exception.getErrorMsg());
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0}  method : {1} : Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Adding Product Details");
        }
    }

    /**
     * Follows the same pattern as getAllProducts, except that getDevices takes two further
     * arguments, both passed as null. The list is returned under the key devices.
     */
    @GET
    @Path("devices")
    @Produces("application/devices.v1+json")
    public HashMap<String, Object> getAllDevices() throws DCAPIException {
        String sourceMethod = "getAllDevices";
        HashMap<String, Object> response = new HashMap<>();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            List<DeviceBean> devices = new CorpBoundaryService().getDevices(customerID, null, null);
            response.put("devices", devices);
            return response;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0}  method : {1} : Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Device Details");
        }
    }

    /**
     * Returns the customer's web domains under the key webdomains, with the service's second
     * argument set to null.
     */
    @GET
    @Path("webdomains")
    @Produces("application/webDomains.v1+json")
    public HashMap<String, Object> getAllWebDomains() throws DCAPIException {
        String sourceMethod = "getAllWebDomains";
        HashMap<String, Object> response = new HashMap<>();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            List<WebDomainBean> webDomains = new CorpBoundaryService().getWebDomains(customerID, null);
            response.put("webdomains", webDomains);
            return response;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0}  method : {1} : Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Web Domain Details");
        }
    }

    /**
     * Returns the customer's network printers under the key networkprinters, with the service's
     * second argument set to null.
     */
    @GET
    @Path("networkprinters")
    @Produces("application/networkprinters.v1+json")
    public HashMap<String, Object> getAllPrinters() throws DCAPIException {
        String sourceMethod = "getAllPrinters";
        HashMap<String, Object> response = new HashMap<>();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            List<NetworkPrinterBean> printers = new CorpBoundaryService().getNetworkPrinter(customerID, null);
            response.put("networkprinters", printers);
            return response;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0}  method : {1} : Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Network Printer Details");
        }
    }

    /**
     * Returns the customer's email domains under the key emaildomains, with the service's second
     * argument set to null.
     */
    @GET
    @Path("emaildomains")
    @Produces("application/emaildomains.v1+json")
    public HashMap<String, Object> getAllEmailDomains() throws DCAPIException {
        String sourceMethod = "getAllEmailDomains";
        HashMap<String, Object> response = new HashMap<>();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            List<EmailDomainBean> emailDomainBeans = new CorpBoundaryService().getEmailDomains(customerID, null);
            response.put("emaildomains", emailDomainBeans);
            return response;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0}  method : {1} : Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Email Domains Details");
        }
    }

    /**
     * Unlike the other endpoints, this one looks up no customer ID, and getBrowsers takes no
     * arguments. A failure is reported with INTERNAL_SERVER_ERROR rather than INTERNAL_ERROR.
     */
    @GET
    @Path("browsers")
    @Produces("application/browsers.v1+json")
    public HashMap<String, Object> getAllBrowsers() throws DCAPIException {
        String sourceMethod = "getAllBrowsers";
        HashMap<String, Object> response = new HashMap<>();
        try {
            List<BrowserBean> browserBeans = new CorpBoundaryService().getBrowsers();
            response.put("browsers", browserBeans);
            return response;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0}  method : {1} : Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception Occurred While Retrieving Email Domains Details");
        }
    }

}
