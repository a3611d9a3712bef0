/*
 * Keeps the DLPMetaRepository table and the published meta-repository JSON in line with the
 * keyword and fingerprint files. updateDlpMetaRepoData loads the table once, adds or updates one
 * row per customer and file in memory, and persists everything in a single update at the end.
 * deleteDlpMetaRepoData removes a row found by file name, group and customer. Neither table method
 * rewrites the JSON; generateDLPGlobalMetaRepoJSON does that, writing AgentJsonService's array to
 * the global resource folder and asking the metadata API to refresh master metadata for each
 * requested customer.
 */
package com.me.smp.dlp.core.filehandling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.api.v1.service.AgentJsonService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DLPMetaRepoFileHandling {

	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DLPMetaRepoFileHandling.class.getName();

	/**
	 * fileDetailsMap maps customer ID to a map of file path to version. Each path is cut to its
	 * last name element, so two paths ending in the same file name for one customer and group land
	 * on the same row, and whichever entry is processed last sets the version.
	 */
	public void updateDlpMetaRepoData(Integer metaDataGroupId, HashMap<Long, HashMap<String, Long>> fileDetailsMap) throws Exception {

		DLPMetaDataUtil dlpMetaDataUtil = new DLPMetaDataUtil();
		LOGGER.log(Level.INFO, "updateDlpMetaRepoData method invoked");
		// Loaded once with no criteria passed, so each lookup below is matched in memory against
		// this DataObject rather than by its own query.
		DataObject dlpMetaDataRepoDO = new DlpCommonUtil().getRecord("DLPMetaRepository", null, null);

		String metaDataFilePath = null;

		// Only the fingerprint and keyword groups set a path; for any other group ID the rows are
		// stored with a null METADATA_FILE_PATH.
		if(metaDataGroupId == DlpConstants.FINGERPRINT_GROUP_ID) {
			metaDataFilePath = dlpMetaDataUtil.getGlobalFingerprintFileLocation();
		} else if(metaDataGroupId == DlpConstants.KEYWORD_GROUP_ID) {
			metaDataFilePath = dlpMetaDataUtil.getGlobalKeyWordFileLocation();
		}

		for (Map.Entry<Long,HashMap<String, Long>> customerEntry : fileDetailsMap.entrySet()){
			Long customerID = customerEntry.getKey();
			for(Map.Entry<String, Long> fileEntry : customerEntry.getValue().entrySet()) {

				String fileName = Paths.get(fileEntry.getKey()).getFileName().toString(); //File Name from complete path (File Path C:/temp/abc ---- File Name abc)

				// Same three-column key as getDlpMetaDataRepoDO, so rows written here are the ones
				// deleteDlpMetaRepoData can later find.
				Criteria metaRepoCriteria = new Criteria(new Column("DLPMetaRepository", "METADATA_FILE_NAME"), fileName, 0)
						.and(new Column("DLPMetaRepository", "METADATA_GROUP_ID"), metaDataGroupId, 0)
						.and(new Column("DLPMetaRepository", "CUSTOMER_ID"), customerID, 0);

				Row metaRepoRow = dlpMetaDataRepoDO.getRow("DLPMetaRepository", metaRepoCriteria);
				if(metaRepoRow == null) {
					//if entry not found in DLPMetaRepository create new entry
					metaRepoRow = new Row("DLPMetaRepository");
					
					metaRepoRow.set("METADATA_FILE_PATH" , metaDataFilePath);
					metaRepoRow.set("METADATA_FILE_NAME", fileName);
					metaRepoRow.set("METADATA_VERSION", fileEntry.getValue());
					metaRepoRow.set("METADATA_GROUP_ID", metaDataGroupId);
					metaRepoRow.set("CUSTOMER_ID", customerID);

					dlpMetaDataRepoDO.addRow(metaRepoRow);
				}
				else {
					//entry found, update it
					Row metaDataRow = metaRepoRow;

					metaDataRow.set("METADATA_FILE_PATH", metaDataFilePath);
					metaDataRow.set("METADATA_FILE_NAME", fileName);
					metaDataRow.set("METADATA_VERSION", fileEntry.getValue());
					metaDataRow.set("METADATA_GROUP_ID", metaDataGroupId);
					metaDataRow.set("CUSTOMER_ID", customerID);

					dlpMetaDataRepoDO.updateRow(metaDataRow);
				}
			}
		}
		// Nothing is written until this single update, so an exception earlier in the loops leaves
		// the table unchanged by this call.
		SyMUtil.getPersistence().update(dlpMetaDataRepoDO);
	}

	/**
	 * Deletes by the DLP_META_ID of the row getRow returns for the match. When nothing matches it
	 * throws "No data found" instead of returning quietly.
	 */
	public void deleteDlpMetaRepoData(Integer metaDataGroupId, String fileName, Long customerID) throws Exception {
		LOGGER.log(Level.INFO, "deleteDlpMetaRepoData method invoked");
		DataObject dlpMetaDataRepoDO = getDlpMetaDataRepoDO(metaDataGroupId, fileName, customerID);
		if(!dlpMetaDataRepoDO.isEmpty()) {
			new DlpCommonUtil().deleteRecord("DLPMetaRepository", "DLP_META_ID", dlpMetaDataRepoDO.getRow("DLPMetaRepository").get("DLP_META_ID"));
		} else {
			throw new  Exception ("No data found");
		}
	}

	/**
	 * A null customerId means every customer from CustomerInfoUtil. Any failure, including one
	 * from the list overload, is logged at SEVERE and not passed to the caller.
	 */
	public void generateDLPGlobalMetaRepoJSON(Long customerId) {
		try {
			List<Long> customerIdList = null;
			if (customerId == null) {
				customerIdList = CustomerInfoUtil.getInstance().getCustomerIdList();
			} else {
				customerIdList = new ArrayList<>();
				customerIdList.add(customerId);				
			}
			generateDLPGlobalMetaRepoJSON(customerIdList);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "{0} Exception while creating DLP Meta Repo JSON File {1}", new Object[]{SOURCE_CLASS, exception});
		}
	}

	public void generateDLPGlobalMetaRepoJSON(List<Long> customerIdList) throws Exception {
		try {
			// Absolute target is the installation dir, then webapps/DesktopCentral, then
			// client-data/dlp-global-resources/dlp-meta-repo.json; writeFile receives the JSON
			// array's full text.
			String dlpGlobalResourceFile = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + new DLPMetaDataUtil().getJsonPathForDlpGlobalResource() + File.separator + DLPMetaDataUtil.DLP_META_REPOSITORY_FILE_NAME;
			JSONArray jsonArray = new AgentJsonService().getDLPMetaRepoJson();
			ApiFactoryProvider.getFileAccessAPI().writeFile(dlpGlobalResourceFile, jsonArray.toString().getBytes());
			// Registers the master repository entry only after the file is written, then
			// regenerates master metadata per customer; an exception for one customer stops the
			// loop for the rest.
			SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepositoryForAllCustomers("dlp-" + "global-resource" +"-meta", null, null, DCMetaDataUtil.DS_CUSTOMER_WISE_DATA);
			for (Long customerId : customerIdList) {
				SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerId);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * If building the criteria throws, the error is logged and the query still runs with the
	 * criteria as far as it was built.
	 */
	private DataObject getDlpMetaDataRepoDO(Integer metaDataGroupId, String fileName, Long customerID) throws Exception {

		Criteria metaDataQueryCriteria = null;

		try {
			metaDataQueryCriteria = new Criteria(new Column("DLPMetaRepository", "METADATA_FILE_NAME"), fileName, 0);
			metaDataQueryCriteria = metaDataQueryCriteria.and(new Column("DLPMetaRepository", "METADATA_GROUP_ID"), metaDataGroupId, 0);
			metaDataQueryCriteria = metaDataQueryCriteria.and(new Column("DLPMetaRepository", "CUSTOMER_ID"), customerID, 0);

		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred while processing method : getDlpMetaDataRepoDO ::  {0} {1}", new Object[]{SOURCE_CLASS, exception });
		}
		return SyMUtil.getPersistence().get("DLPMetaRepository", metaDataQueryCriteria);
	}

}
