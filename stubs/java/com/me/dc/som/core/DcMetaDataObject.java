// Stand-in for the host server's meta-data regeneration request; a plain value object naming the customer, namespaces and meta keys to regenerate.
package com.me.dc.som.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Request to regenerate agent meta data: for {@code customerId}, the namespaces (domains) and the meta keys to
 * rewrite, on behalf of {@code module}. Consumed by com.me.dc.server.factory.DcMetaDataAPI#generateMetaData.
 */
public class DcMetaDataObject {

    private final Long customerId;
    private final Set<String> namespaces;
    private final Boolean allNamespaces;
    private final String[] metaKeys;
    private final String module;

    /**
     * @param allNamespaces true: every namespace known for the customer, not only {@code namespaces}
     * @param allKeys       not kept: a namespace's meta file always lists every key it has
     */
    public DcMetaDataObject(Long customerId, Set<String> namespaces, Boolean allNamespaces, Boolean allKeys,
                            String[] metaKeys, String module) {
        this.customerId = customerId;
        this.namespaces = namespaces == null ? Collections.emptySet() : new LinkedHashSet<>(namespaces);
        this.allNamespaces = allNamespaces;
        this.metaKeys = metaKeys == null ? new String[0] : metaKeys.clone();
        this.module = module;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Set<String> getNamespaces() {
        return Collections.unmodifiableSet(namespaces);
    }

    public boolean isAllNamespaces() {
        return Boolean.TRUE.equals(allNamespaces);
    }

    public String[] getMetaKeys() {
        return metaKeys.clone();
    }

    public String getModule() {
        return module;
    }

    @Override
    public String toString() {
        return "DcMetaDataObject[customer=" + customerId + ", ns=" + namespaces + ", keys=" + Arrays.toString(metaKeys)
                + ", module=" + module + "]";
    }
}
