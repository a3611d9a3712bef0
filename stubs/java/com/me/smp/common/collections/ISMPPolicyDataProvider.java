// Stand-in for the host server's policy/collection data-access interface; the collection lookups the configuration handlers use (implemented by SMPPolicyDataProvider).
package com.me.smp.common.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public interface ISMPPolicyDataProvider {

    /** Deletes the policy links (CFGDataToPolicy) of the collection's configuration data. */
    void deleteConfigIDToPolicyMapping(Long collectionId);

    /** targetType, applyType, platFormID and configID of the collection; null when it has none. */
    HashMap<String, Object> getCollectionMetaData(Long collectionId);

    /** The collection's customer (CollnToCustomerRel); null when unknown. */
    Long getCustomerIDFromCollection(Long collectionId);

    /** Domain (NetBIOS name) to the computers in it, for the given computers and custom groups. */
    HashMap<String, List<Long>> getDomainNameResourceMap(List<Long> resourceIds);

    /** Domains of the computers the collection targets. */
    Collection<String> getDomainsFromCollection(Long collectionId);

    /** The custom groups the collection targets. */
    List<Long> getResourceIDsAssociatedToCollection(Long collectionId);
}
