// Stand-in for the host server's add-on lifecycle hook interface; a module implements it and the host's add-on framework (SecurityAddonHandlerUtil) calls it.
package com.me.devicemanagement.framework.addons;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Add-on lifecycle hooks of a module. Status 1 = enabled, 2 = enabled for specific resources,
 * 0 = disabled. {@code addOnInfo} carries {@code customer_id} (Long), {@code addon_name} and
 * {@code status}. When an add-on's status changes the framework calls, per customer (bound to the
 * thread): {@link #addOnPreHandlingForCustomer} (on false: {@link #addOnPreHandlingRevert}, and
 * the change stops), then stores the status, then {@link #addOnPostHandlingForCustomer} (on false:
 * {@link #addOnPostHandlingRevert}), then {@link #addOnStatusUpdated}. The class is bound as
 * {@code addon.handler} in dlp-module.properties. The other hooks belong to parts of the framework
 * this host does not have (per-resource add-ons, roles, views).
 */
public interface AddOnsApplicationHandler {

    boolean addOnStatusUpdated(int addOnStatus, JSONObject addOnInfo);

    boolean addOnPreHandlingForCustomer(int addOnStatus, JSONObject addOnInfo);

    boolean addOnPostHandlingForCustomer(int addOnStatus, JSONObject addOnInfo);

    void addOnPreHandlingRevert(int addOnStatus, JSONObject addOnInfo);

    void addOnPostHandlingRevert(int addOnStatus, JSONObject addOnInfo);

    void addOrModifyAddonsForBulkResources(JSONObject addOnInfo);

    boolean isResourceApplicableForAddon(Long resourceId);

    boolean isGroupApplicableForAddon(Long resourceId);

    void addAddonForResource(Long resourceId);

    void removeAddonForResource(Long resourceId);

    int getLicensedResourceCountForAddon();

    void addOnResourceLimitExceedHandling();

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    void generateAddonMetaFile();

    void rolesUpdated();

    List<String> getDependentModules();

    Set<Long> getViewIdListToBeHandled();

    boolean updateDSMetaDataFiles();

    boolean updatedDSMetaDataFiles(JSONObject addOnDetails);
}
