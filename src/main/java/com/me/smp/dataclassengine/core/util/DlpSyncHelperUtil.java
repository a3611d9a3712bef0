/*
 * Synchronises data-classification definitions and their rule files into the local server.
 * download fetches a definition file (or, in proxyType 3 mode, reuses one already present) and
 * checks its SHA-256 checksum. populateSql decrypts the file with PC1_InputStream, gunzips it into
 * a SQL file and runs that file through CommandExecutor.dumpData; addOrUpdateMetaData then records
 * the new version in LocalCRSModuleData and DefinitionMetaData. moveZipFiles unpacks keyword and
 * fingerprint .gz files into client-data and runs the FingerprintHashfileGen script on each one
 * through processFile. policyModificationAction collects the rules modified after a given version,
 * updates the meta-repo data for their files and updates the data groups linked to those rules.
 * One lazily created instance and a shared logger serve every call.
 */
package com.me.smp.dataclassengine.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.util.CommandExecutor;
import com.adventnet.sym.server.patch.util.PC1_InputStream;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.smp.dlp.api.v1.service.DataClassificationService;
import com.me.smp.dlp.core.constants.DataClassificationConstants;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DLPMetaRepoFileHandling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DlpSyncHelperUtil {

	/**
	 * Used to build the directory prefixes that moveZipFiles compares paths against and that
	 * processFile writes into.
	 */
	final public static String SEPARATOR = File.separator;
    /**
     * Instance field holding the class name; most log calls put it first in their message.
     */
    String sourceClass = this.getClass().getName();
    /**
     * Maps a table name to its ID column. For these tables, deleteAllTablesInModule limits the
     * delete with a comparison of that column against USER_DEFINED_LIMIT; tables not in the map
     * get null criteria. The map is a mutable public static built with double-brace
     * initialisation, which creates an anonymous HashMap subclass.
     */
    public static final Map<String, String> RANGE_TABLES		= new HashMap<String, String>(){{
		put("DataCategory", "DATACATEGORY_ID");
		put("DataRules", "DATARULE_ID");
		put("DataCategoryToRuleRel", "DATA_CATEGORYTORULE_REL_ID");
		put("RegexRules", "REGEX_ID");
		put("KeywordRules", "KEYWORD_ID");
		put("FingerPrintDocumentRules", "FINGERPRINT_ID");
		put("FileExtensionRules", "FILE_EXTENSION_ID");
		put("DictionaryWords", "DICTIONARY_WORD_ID");
		put("DataCategoryToClassRel","DATACATEGORYTOCLASS_REL_ID");		
	}};
    /**
     * Set by getInstance on its first call and returned by it afterwards.
     */
    private static DlpSyncHelperUtil dlpSyncHelper = null;
    static final Logger LOGGER         = Logger.getLogger("DlpCrsLogger");
    
    /**
     * Creates the instance on the first call, when the field is still null, and returns the stored
     * one on later calls.
     */
    public static DlpSyncHelperUtil getInstance() {
    	if(dlpSyncHelper == null) {
    		dlpSyncHelper = new DlpSyncHelperUtil();
    	}
    	return dlpSyncHelper;
        
        
    }
    
    /**
     * Private, so getInstance is the only way callers outside the class get an instance.
     */
    private DlpSyncHelperUtil() {
    	
    }
    
    /**
	 * This method is used to get all tables in an xml.
	 * 
	 * @return list of tables.
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	private ArrayList<String> getAllTableListInModule(String module,String fileName) throws IOException, SAXException, ParserConfigurationException {
		// Reads <server home>/conf/<module>/<fileName> and returns the name attribute of each
		// <table> element, in document order.
		ArrayList<String> list = new ArrayList<>();
		File inputFile = new File(
				ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + module + File.separator + fileName);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

		// Every external entity, such as a DTD reference, resolves to empty input, so parsing
		// never fetches it and does not need it to exist.
		dBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = dBuilder.parse(inputFile);

		doc.getDocumentElement().normalize();
		NodeList nList = doc.getElementsByTagName("table");
		for (int i = 0; i < nList.getLength(); i++) {
			Element eElement = (Element) nList.item(i);
			String tableName = eElement.getAttribute("name");							
			list.add(tableName);
		}
		return list;
	}

	/**
	 * Deletes the tables in the order the XML lists them, so any parent/child ordering the
	 * database needs must already be reflected in the file. Example: for "DataRules" the criteria
	 * compare DATARULE_ID with USER_DEFINED_LIMIT; for a table missing from RANGE_TABLES,
	 * DataAccess.delete receives null criteria.
	 */
	public void deleteAllTablesInModule(String moduleName, String tablesInFile) throws ParserConfigurationException, SAXException, IOException, SQLException, DataAccessException {
		ArrayList<String> tableNames = getAllTableListInModule(moduleName, tablesInFile);
		for (String tableName : tableNames) {
			Criteria criteria = null;
			if (RANGE_TABLES.containsKey(tableName)) {
				criteria = new Criteria(Column.getColumn(tableName, RANGE_TABLES.get(tableName)), DataClassificationConstants.USER_DEFINED_LIMIT, 6);
			}
			DataAccess.delete(tableName, criteria);
		}
	}
	
    /**
     * The cast assumes the file access API returns a FileInputStream; any other stream type throws
     * ClassCastException. Both output names use only the file's name, not its directory, so they
     * are relative paths. Example: /x/defs.enc becomes "defs.enc_decrypted" and
     * "defs.enc_decrypted.sql" in the working directory.
     */
    public void populateSql(File encryptedFile,String key)throws Exception				
	{		
    	String decryptedFile = encryptedFile.getName()+"_decrypted";        
    	try(FileInputStream fis = (FileInputStream) ApiFactoryProvider.getFileAccessAPI().getInputStream(encryptedFile.toString())){
			 String outFile = encryptedFile.getName()+"_decrypted.sql";
			 populateSql(fis,decryptedFile,outFile,key);			
		}
	}
		
	/**
	 * Runs two stages, decrypting to decryptedFile and then gunzipping that into outFile, before
	 * dumpData loads the SQL. Neither intermediate file is deleted here.
	 */
	private void populateSql(InputStream encryptedStream, String decryptedFile, String outFile, String key) throws Exception {
		String sourceMethod = "populateSql";
		InputStream bis = null;
		BufferedOutputStream bos = null;		
		// Both names are checked before anything is written, so a rejected name creates no file.
		if(FileUploadUtil.hasVulnerabilityInFileName(decryptedFile) || FileUploadUtil.hasVulnerabilityInFileName(outFile)) {
			throw new IOException("Given Filepath is outside of the target dir");
		}
		try {
			try(PC1_InputStream dec_in = new PC1_InputStream(new BufferedInputStream(encryptedStream), key.getBytes());
					OutputStream dec_out = new BufferedOutputStream(new FileOutputStream(decryptedFile));){
				// Copies byte by byte through PC1_InputStream. The key bytes come from getBytes(),
				// which uses the platform default charset.
				int c;
	            while ((c = dec_in.read()) != -1) {
	                dec_out.write(c);
	            }
	            // The explicit closes flush the decrypted bytes to disk before the same file is
	            // reopened for GZIP reading; without them, the last buffered bytes could be
	            // missing when decompression starts.
	            dec_in.close();
	            dec_out.close();				
				// Second stage: decompress the decrypted file and write the plain SQL text to
				// outFile.
				bis = new BufferedInputStream(new GZIPInputStream(new FileInputStream(decryptedFile)));
				bos = new BufferedOutputStream(new FileOutputStream(outFile));	            
	            int by;
	            while ((by = bis.read()) != -1) {
	                bos.write(by);
	            }				
			}
		}
		finally {
			// The close of bos flushes the last buffered SQL bytes, so outFile is only complete
			// after this block. That is why dumpData runs after the finally block. Errors on close
			// are swallowed.
			if(bis != null) {
				try {
				    bis.close();
				} catch (Exception ignore) {
				    //ignored
				}
			}
			if(bos!=null){
				try {
					bos.close();
				} catch (Exception ignore) {
					//ignored
				}
			}
		}
		// Reached only if both stages finished. An exception from decryption or gunzipping
		// propagates without being logged here.
		LOGGER.log(Level.INFO, "Updating Data Classification database...");
		try {
			CommandExecutor.dumpData(outFile);			
		} catch(Exception ee) {
			// Logs the failure, then rethrows it so the caller sees it.
			LOGGER.log(Level.SEVERE, "{0} {1} Exception : {2}", new Object[]{sourceClass, sourceMethod, ee});
			throw ee;
		}		
	}
	
	/**
	 * Returns the download status, where 0 means success; 10008 is the starting value and is kept
	 * in proxyType 3 mode when the file is absent. In proxyType 3 mode nothing is downloaded and
	 * only the local file's presence is checked. The checksum runs only for status 0 with both
	 * checksum arguments non-null; it is always SHA-256 whatever checkSumType says, and a mismatch
	 * returns -1.
	 */
	public int download(String downloadFrom, String filePath, String checkSum, String checkSumType) {
		String sourceMethod = "download";
		DownloadManager downloadMgr = DownloadManager.getInstance();
		int proxyType = DownloadManager.proxyType;
		int statusCode = 10008;
		if (proxyType == 3) {
			if (ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
				// status code will always be 0 as long as local repository trusted file exist, without issues reported.
				statusCode = 0;
			}
		} else {
			DownloadStatus downloadStatus = downloadMgr.downloadFile(downloadFrom, filePath, new SSLValidationType[0]);
			statusCode = downloadStatus.getStatus();
		}
		if (statusCode == 0 && (checkSum != null) && (checkSumType != null)) {
			// Validating the file before proceeding
			String actualCheckSum = ChecksumProvider.getInstance().GetSHA256CheckSum(filePath, true);
			// The comparison ignores case. Example: expected "AB12" and computed "ab12" match, so
			// 0 is returned.
			if (actualCheckSum.equalsIgnoreCase(checkSum)) {
				return statusCode;
			} else {
				LOGGER.log(Level.SEVERE,"{0} {1} CHECKSUM mismatch for downloaded file :: {2} actual checksum : {3} required checksum : {4}",
							new Object[] {sourceClass,sourceMethod,filePath,actualCheckSum,checkSum});
				return -1;
			}
		}
		return statusCode;
	}
	
	/**
	 * The values read from downloadProps are cast to Long or String, so a value stored under
	 * another type throws ClassCastException. LocalCRSModuleData is updated first, and
	 * DefinitionMetaData is written by a separate DataAccess.update afterwards.
	 */
	public void addOrUpdateMetaData(Properties downloadProps, Boolean isCummulative,Boolean isFullSQL) throws SystemException, NotSupportedException, DataAccessException {
		String sourceMethod = "addOrUpdateMetaData";
		try{
			Long defVersion = (Long) downloadProps.get("DEFINITION_VERSION");
			Long metaDataId = (Long) downloadProps.get("metaDataId");
			LOGGER.log(Level.INFO, "{0} {1} Updating new crs version to LocalCRSModuleData : {2}", new Object[]{sourceClass, sourceMethod, defVersion});
			UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
			Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, QueryConstants.EQUAL);
			upQr.setCriteria(crsCrt);
			upQr.setUpdateColumn("CRS_MODULE_VERSION", downloadProps.get("metaDataVersion"));
			SyMUtil.getPersistence().update(upQr);
	
			Row row = new Row("DefinitionMetaData");
			String definitionName = (String) downloadProps.get("DEFINITION_NAME");
			// Folds every name containing "data-classification" into the single key
			// "data-classifications", so such variants share one DefinitionMetaData row.
			if(definitionName.contains("data-classification")) {
				definitionName = "data-classifications";
			}
			row.set("DEFINITION_NAME", definitionName);
			// The row holding only DEFINITION_NAME serves as the lookup template. The same row is
			// then filled in and used for either the update or the insert.
			DataObject dataObject = DataAccess.get("DefinitionMetaData", row);
			row.set("DEFINITION_FILE_PATH", downloadProps.get("DEFINITION_FILE_PATH"));
			row.set("DEFINITION_FILE_NAME", downloadProps.get("DEFINITION_FILE_NAME"));
			row.set("DEFINITION_VERSION", downloadProps.get("DEFINITION_VERSION"));
			row.set("DEFINITION_TYPE", downloadProps.get("DEFINITION_TYPE"));
			row.set("CHECKSUM", downloadProps.get("CHECKSUM"));
			row.set("CHECKSUM_TYPE", downloadProps.get("CHECKSUM_TYPE"));
			// "true" is the default. A cumulative or full package switches it to "false" and
			// records the base version; a null Boolean argument throws NullPointerException when
			// unboxed.
			row.set("IS_DIFF_SQL", "true");
			if(isCummulative || isFullSQL) {
				row.set("IS_DIFF_SQL", "false");
				row.set("CUMULATIVE_BASE_VERSION", downloadProps.get("CUMULATIVE_BASE_VERSION"));
			}
			// When a row already exists, its DEFINITION_ID is kept so that updateRow replaces it;
			// only the first matching row is used. Otherwise the ID comes from downloadProps.
			if (!dataObject.isEmpty()) {
				Row existingRow = dataObject.getFirstRow("DefinitionMetaData");
				row.set("DEFINITION_ID", existingRow.get("DEFINITION_ID"));
				dataObject.updateRow(row);
			} else {
				row.set("DEFINITION_ID", downloadProps.get("DEFINITION_ID"));
				dataObject.addRow(row);
			}
			LOGGER.log(Level.INFO, "Going to update the version in db with row: {0}",row);
			DataAccess.update(dataObject);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "{0} {1} Exception : {2} {3}", new Object[]{sourceClass, sourceMethod, e.getMessage(), e});
			throw e;
		} 
	}
	/**
	 * With no local DefinitionMetaData rows for the name, the downloaded DataObject is returned
	 * whole. Otherwise the result is the diff of the local rows against it.
	 */
	public DataObject getDefinitionDifference(DataObject modifiedDef, String definitionName) throws DataAccessException {
		String sourceMethod = "getDefinitionDifference";
		DataObject modifiedDefenitions = null;
		DataObject currentDefData = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_NAME"), definitionName, QueryConstants.EQUAL);
			currentDefData = DataAccess.get("DefinitionMetaData", criteria);
			LOGGER.log(Level.INFO, "{0} {1} Going to find Diff of two Definitions...",new Object[]{sourceClass, sourceMethod});
			if (currentDefData.isEmpty()) {
				// complete update
				LOGGER.log(Level.SEVERE,"{0} {1} No local Definitions found - trying to update complete downloaded data",new Object[]{sourceClass, sourceMethod});
				modifiedDefenitions = modifiedDef;
			} else {
				modifiedDefenitions = currentDefData.diff(modifiedDef);
				LOGGER.log(Level.INFO, "{0} {1} Diff of both files (i.e) ModifiedDefenition DO : {2}", new Object[]{sourceClass, sourceMethod, modifiedDefenitions});
			}
			return modifiedDefenitions;
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE,"{0} {1} Exception in comparing data in downloaded and existing files",new Object[]{sourceClass, sourceMethod});
			throw e;
			}
	}

	/**
	 * The inner join drops modules that have no LocalCRSModuleData row. Any exception is logged
	 * and null is returned, so callers must handle both null and an empty DataObject.
	 */
	public DataObject getLocalCRSVersion(String moduleKeyName) {
		String sourceMethod = "getCRSVersionData";
		DataObject returnDO = null;
		Criteria criteria = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CRSModuleVersions"));
			Join join = new Join("CRSModuleVersions", "LocalCRSModuleData", new String[] { "CRS_MODULE_ID" }, new String[] { "CRS_MODULE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			criteria=new Criteria(new Column("CRSModuleVersions","MODULE_NAME"),moduleKeyName,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			returnDO = SyMUtil.getPersistence().get(query);
			LOGGER.log(Level.INFO, "{0} {1} Data obtained from CRSMODULEVERSIONS and LocalCRSModuleData: {2}", new Object[]{sourceClass, sourceMethod, returnDO});
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"{0} {1} Exception while getting data from CRSMODULEVERSIONS and LocalCRSModuleData for module {2} : criteria : {3} Exception {4}",new Object[]{sourceClass,sourceMethod,moduleKeyName,criteria,ex});
		}
		return returnDO;
	}

	/**
	 * Returns DEFINITION_VERSION from the first matching row. It returns null when there is no row
	 * or when the query throws.
	 */
	public Long getLastSyncVersion(String moduleKeyName) {
		String sourceMethod = "getLastSyncVersion";
		Long version = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DefinitionMetaData"));
			Column col = Column.getColumn("DefinitionMetaData", "*");
			selectQuery.addSelectColumn(col);
			Criteria criteria = new Criteria(Column.getColumn("DefinitionMetaData", "DEFINITION_NAME"), moduleKeyName, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("DefinitionMetaData");
				version = (Long) row.get("DEFINITION_VERSION");
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "{0} {1} Exception while finding last DB sync version {2}",new Object[]{sourceClass, sourceMethod, e});
		}
		return version;
	}
	
	/**
	 * sourceZip must resolve canonically under conf/CRSData/dataclassrepo/dlp-crs, and
	 * destinationFolder must resolve to exactly the dlp-global-resources client-data directory.
	 * Either failed check throws, and the catch below logs it at INFO, so the caller never sees an
	 * error. The equality check on the destination also keeps it identical to the directory that
	 * processFile rebuilds on its own.
	 */
	public void moveZipFiles(String sourceZip, String destinationFolder) {
		String sourceMethod = "moveZipFiles";
		File folder = null;
		File[] files = null;
		try {
			if(FileAccessUtil.isPathHasVulnerableChars(sourceZip)==false && new File(sourceZip).getCanonicalPath().startsWith(SyMUtil.getInstallationDir()+SEPARATOR+"conf"+SEPARATOR+"CRSData"+SEPARATOR+ "dataclassrepo" +SEPARATOR + "dlp-crs")) {
				if(FileAccessUtil.isPathHasVulnerableChars(destinationFolder)==false && new File(destinationFolder).getCanonicalPath().equals(SyMUtil.getInstallationDir()+SEPARATOR+"webapps"+SEPARATOR+"DesktopCentral"+SEPARATOR+"client-data"+SEPARATOR+ "dlp-global-resources")) {
						// The existing KeywordFiles directory is deleted only when new keyword
						// files are present. The result of the delete is only logged.
						String keyWordFolder = sourceZip+SEPARATOR+"key-word-files";
						folder = new File(keyWordFolder);
						files = folder.listFiles();
						DlpExtractionUtil dlpExtractionUtil = new DlpExtractionUtil();
						if (files != null && files.length > 0) {
							boolean clean = ApiFactoryProvider.getFileAccessAPI().deleteDirectory(destinationFolder+File.separator+"KeywordFiles");
				            if (clean) {
				            	 LOGGER.log(Level.INFO, "{0} {1} Existing files are cleaned for key-word-files and free for new files", new Object[]{sourceClass, sourceMethod});	
				            };
							for (File file : files) {
								String fileGZPath = file.getAbsolutePath();					
								// Strips the name at its last ".gz": "words.txt.gz" becomes
								// "words.txt". A name without ".gz" gives index -1, so substring
								// throws and the rest of the move is abandoned through the catch.
								String rawFileName =  file.getName().substring(0, file.getName().lastIndexOf(".gz"));
								dlpExtractionUtil.addFileToDir(rawFileName, destinationFolder+File.separator+"KeywordFiles", fileGZPath);					
								// processFile receives only the raw name and rebuilds the
								// KeywordFiles path itself, so the file must already have been
								// extracted there.
								processFile(rawFileName,DataClassificationConstants.KEYWORD_RULE);
					        }						
						}
						// Same sequence as the keyword folder: clear FingerPrintFiles if new files
						// exist, extract each .gz file, then hash it with the fingerprint option.
						String fingerPrintFolder = sourceZip+SEPARATOR+"finger-print-files";
						folder = new File(fingerPrintFolder);
					    files = folder.listFiles();
					    if (files != null && files.length > 0) {
					    	boolean clean = ApiFactoryProvider.getFileAccessAPI().deleteDirectory(destinationFolder+File.separator+"FingerPrintFiles");
				            if (clean) {
				            	 LOGGER.log(Level.INFO, "{0} {1} Existing files are cleaned for finger-print-files and free for new files", new Object[]{sourceClass, sourceMethod});	
				            };
							for (File file : files) {
								String fileGZPath = file.getAbsolutePath();					
								String rawFileName =  file.getName().substring(0, file.getName().lastIndexOf(".gz"));
								dlpExtractionUtil.addFileToDir(rawFileName, destinationFolder+File.separator+"FingerPrintFiles", fileGZPath);					
								processFile(rawFileName,DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE);			
					        }					
				     	}	
					    LOGGER.log(Level.INFO, "{0} {1} Files are unZipped and moved to client-data Successfully", new Object[]{sourceClass, sourceMethod});		
					}else {
						throw new Exception("Filepath is outside of the target dir: "+ destinationFolder);
					}
			}else {
				throw new Exception("Filepath is outside of the target dir: "+ sourceZip);
			}
		} catch (Exception e) {
			 LOGGER.log(Level.INFO, "{0} {1} Exception while moving files to client-data {2}", new Object[]{sourceClass, sourceMethod, e});	
		}
	}
	
	/**
	 * Appends deleteRuleSet to the caller's modifiedRules list, changing it in place. The data
	 * groups linked to the combined IDs are updated with the current time, and only when any are
	 * found.
	 */
	private void updateRuleStatus(List<Long> modifiedRules, List<Long> deleteRuleSet) throws Exception {
		modifiedRules.addAll(deleteRuleSet);
		DataClassificationService dataClassificationService = new DataClassificationService();
		HashMap<Long, Long> dataGroupMap = dataClassificationService.getAssociatedDataGroupIds(modifiedRules);
		if(dataGroupMap != null && dataGroupMap.size() > 0 ) {
			dataClassificationService.modifyAssociatedDataGroups(dataGroupMap, SyMUtil.getCurrentTimeInMillis());
		}
	}
	
	/**
	 * Removes the db-sync.ifModifiedSince row from DMSStaticParams. Failures are logged and not
	 * rethrown.
	 */
	public void deleteIfModifiedSinceParam() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("DMSStaticParams","PARAM_NAME"),"db-sync.ifModifiedSince",QueryConstants.EQUAL,false);
			SyMUtil.getPersistence().delete(criteria);
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE,  "Caught exception while deleting db-sync.ifModifiedSince from DMSSTATICPARAMS table", ex);
		}
	}
	
	/**
	 * One query loads DataRules left-joined with KeywordRules and FingerPrintDocumentRules. A rule
	 * counts as modified when LAST_MODIFIED is strictly greater than lastSuccessVersion. Example:
	 * with lastSuccessVersion 100, a rule at 120 is collected and its file locations map to 120,
	 * while a rule at 100 is skipped. A null on either side throws when unboxed, and the catch
	 * then skips every later update.
	 */
	public void policyModificationAction(Long lastSuccessVersion) {
		Set<Long> currentRuleSet = new HashSet<>();
		List<Long> modifiedRules = new ArrayList<>();
		HashMap<String, Long>keywordMap = new HashMap<String, Long>();
		HashMap<String, Long>fingerprintMap = new HashMap<String, Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DataRules"));
		Join keywordRulesJoin = new Join("DataRules", "KeywordRules", new String[] { "DATARULE_ID" },new String[] { "DATARULE_ID" }, Join.LEFT_JOIN);
		Join fingerPrintRulesJoin = new Join("DataRules", "FingerPrintDocumentRules", new String[] { "DATARULE_ID" },new String[] { "DATARULE_ID" }, Join.LEFT_JOIN);
		selectQuery.addJoin(keywordRulesJoin);
		selectQuery.addJoin(fingerPrintRulesJoin);
		selectQuery.addSelectColumn(new Column(null, "*"));
		try {
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery); //get the data from datarules table
			if(!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("DataRules");
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					Long ruleID = (Long) row.get("DATARULE_ID");
					currentRuleSet.add(ruleID);
					Long version = (Long) row.get("LAST_MODIFIED");
					if(version > lastSuccessVersion) {
						modifiedRules.add(ruleID);
						Criteria keyWordCriteria = new Criteria(Column.getColumn("KeywordRules","DATARULE_ID"),ruleID,QueryConstants.EQUAL);
						// Rows are filtered within the DataObject already loaded, so no further
						// queries run per rule.
						Iterator keyItr = dataObject.getRows("KeywordRules",keyWordCriteria);
							while(keyItr.hasNext()) {
								Row keyRow = (Row) keyItr.next();
								String fileLoc = (String) keyRow.get("KEYWORD_FILE_LOCATION");
								keywordMap.put(fileLoc, version);
							}
						Criteria fingerPrintCriteria = new Criteria(Column.getColumn("FingerPrintDocumentRules","DATARULE_ID"),ruleID,QueryConstants.EQUAL);
						Iterator fpItr = dataObject.getRows("FingerPrintDocumentRules",fingerPrintCriteria);
						while(fpItr.hasNext()) {
							Row fingerPrintRow = (Row) fpItr.next();
							String fileLoc = (String) fingerPrintRow.get("FINGERPRINT_FILE_LOCATION");
							fingerprintMap.put(fileLoc, version);
						}

					}
				}
			}
			// Uses every current rule ID with operator 9; the rows this returns are treated as
			// deleted rules.
			Criteria dataGroupToRuleRelCriteria = new Criteria(Column.getColumn("DataGroupToRuleRel","DATARULE_ID"),currentRuleSet.toArray(),
					9);
			DataObject dataGroupToRuleRelDO = DataAccess.get("DataGroupToRuleRel", dataGroupToRuleRelCriteria); //get the data from DataGroupToRuleRel
			List<Long> deleteRuleList = new ArrayList<>();
			if(!dataGroupToRuleRelDO.isEmpty()) {
				Iterator itr = dataGroupToRuleRelDO.getRows("DataGroupToRuleRel");
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					Long ruleID = (Long) row.get("DATARULE_ID");
					deleteRuleList.add(ruleID); //deleted Rule IDs

				}
			}
			// Both maps are keyed by a null customer ID and hold the file location to version
			// pairs collected above.
			HashMap<Long, HashMap<String, Long>> customerKeywordMap = new HashMap<>();
			customerKeywordMap.put(null, keywordMap);
			HashMap<Long, HashMap<String, Long>> customerFingerprintMap = new HashMap<>();
			customerFingerprintMap.put(null, fingerprintMap);
			DLPMetaRepoFileHandling dlpMetaRepoFileHandling = new DLPMetaRepoFileHandling();
			dlpMetaRepoFileHandling.updateDlpMetaRepoData(DlpConstants.KEYWORD_GROUP_ID, customerKeywordMap);
			dlpMetaRepoFileHandling.updateDlpMetaRepoData(DlpConstants.FINGERPRINT_GROUP_ID, customerFingerprintMap);
			// Regenerates the global meta-repo JSON after both group updates, then updates the
			// data groups of modified and deleted rules.
			dlpMetaRepoFileHandling.generateDLPGlobalMetaRepoJSON((Long) null);
			updateRuleStatus(modifiedRules,deleteRuleList);
		}catch (Exception e) {
			// Only the exception message is passed, and as a log parameter, so no stack trace is
			// recorded.
			LOGGER.log(Level.SEVERE, "class : "+sourceClass+ ",  method : policyModificationAction ::", e.getMessage());
			}
	}

	/**
	 * Runs FingerprintHashfileGen on a file in the client-data keyword or fingerprint folder. For
	 * a keyword rule, "words.txt" gives the arguments -c -k .../KeywordFiles/words
	 * .../KeywordFiles/words.txt. For a fingerprint rule, "doc.pdf" gives -h
	 * .../FingerPrintFiles/doc.pdf .../FingerPrintFiles/doc.txt. Any other subRuleType runs the
	 * script with no arguments, and a null subRuleType throws, which the catch below logs.
	 */
	public void processFile (String fileName,Integer subRuleType) {
		BufferedReader reader = null;
		String fullFile = null;
		try {				
			if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
				throw new Exception("Invalid File Name");
			}		
			List<String> commands = new ArrayList<>();  
			commands.add(SyMUtil.getInstallationDir() + File.separator + "bin"+ File.separator + "scripts" + File.separator + "FingerprintHashfileGen");						
			if(subRuleType.intValue() == DataClassificationConstants.KEYWORD_RULE) {
				commands.add("-c");
				commands.add("-k");
				fullFile = SyMUtil.getInstallationDir() + SEPARATOR+"webapps"+SEPARATOR + "DesktopCentral"+SEPARATOR+"client-data"+SEPARATOR+ "dlp-global-resources"+ SEPARATOR + "KeywordFiles"+SEPARATOR+ fileName;
				commands.add(FilenameUtils.removeExtension(fullFile));
				commands.add(fullFile);  
			}
			else if(subRuleType.intValue() == DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE) { 
				commands.add("-h");
				fullFile = SyMUtil.getInstallationDir() + SEPARATOR+"webapps"+SEPARATOR + "DesktopCentral"+SEPARATOR+"client-data"+SEPARATOR+ "dlp-global-resources"+ SEPARATOR + "FingerPrintFiles"+SEPARATOR+ fileName;
				commands.add(fullFile);  
				commands.add((fullFile.substring(0, fullFile.lastIndexOf(".")))+".txt");
			}
			ProcessBuilder processBuilder = new ProcessBuilder(commands);
			// stderr is merged into stdout, and the output is read to the end before waitFor, so
			// the child does not stall on a full pipe.
			processBuilder.redirectErrorStream(true);  
			Process process = processBuilder.start();  
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));	       
			String output;
			while ((output = reader.readLine()) != null) { 
				LOGGER.log(Level.FINE, output);
			}			
			process.waitFor();
			int exitValue = process.exitValue();	
			// On exit 0 the source file is deleted unless it ends in ".txt". So keyword
			// "words.txt" is kept, while fingerprint "doc.pdf" is removed and "doc.txt" remains.
			// On a nonzero exit the file stays and nothing is logged.
			if(exitValue==0) {			
				process.destroy();
				if (fullFile != null && !fullFile.endsWith(".txt")) {
					ApiFactoryProvider.getFileAccessAPI().deleteFile(fullFile);
				}
			}			
		}catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : "+ sourceClass + " , method : processFile", exception);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e2) {
				LOGGER.log(Level.SEVERE, "DlpSyncHelperUtil : processFile : Caught exception while closing reader : ", e2);
			}
		}
	}
	
}
