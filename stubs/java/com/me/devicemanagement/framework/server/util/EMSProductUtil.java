// Stand-in for the host server's product-code helper; the product code is the host's build identity, given by the System property ems.product.code.
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.exception.SyMException;

public class EMSProductUtil {

    /** System property naming the product code of the running host. */
    public static final String PRODUCT_CODE_PROPERTY = "ems.product.code";

    /** The example host's own code, used when the property is not set. */
    public static final String EXAMPLE_HOST_PRODUCT_CODE = "EXAMPLEHOST";

    private EMSProductUtil() {
    }

    /** The product code of the running host (stored by the module as the meta parameter "ProductCodes"). */
    public static Object getEMSProductCode() throws SyMException {
        String code = System.getProperty(PRODUCT_CODE_PROPERTY, EXAMPLE_HOST_PRODUCT_CODE).trim();
        if (code.isEmpty()) {
            throw new SyMException("empty product code in System property " + PRODUCT_CODE_PROPERTY);
        }
        return code;
    }
}
