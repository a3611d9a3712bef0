/*
 * Collects the numeric codes, table-name mappings and string keys used for data classification
 * rules, with no methods or state, so nothing here depends on call order. The sub-rule type codes
 * 1 to 5 appear twice, as the *_SUBRULE_TYPE constants and as the *_RULE switch codes, and the two
 * sets must keep equal values.
 */
package com.me.smp.dlp.core.constants;

import java.util.HashMap;

public class DataClassificationConstants {

	/* Rule Types */
	public static final int REGEX_SUBRULE_TYPE = 1;
	public static final int KEYWORD_SUBRULE_TYPE = 2;
	public static final int FINGERPRINT_SUBRULE_TYPE = 3;
	public static final int FILE_EXTENSION_SUBRULE_TYPE = 4;
	public static final int DICTIONARY_WORD_SUBRULE_TYPE = 5;
	/**
	 * Holds the five sub-rule type codes in ascending order, 1 through 5; a new type constant is
	 * not part of this array unless it is also listed here.
	 */
	public static final int[] SUBRULE_TYPES = {REGEX_SUBRULE_TYPE,
			KEYWORD_SUBRULE_TYPE,
			FINGERPRINT_SUBRULE_TYPE,
			FILE_EXTENSION_SUBRULE_TYPE,
			DICTIONARY_WORD_SUBRULE_TYPE
	};

	/* Sub-rule codes used as switch labels by the custom rule CRUD; same values as the types above */
	public static final int REGEX_RULE = 1;
	public static final int KEYWORD_RULE = 2;
	public static final int FINGER_PRINT_DOCUMENT_RULE = 3;
	public static final int FILE_EXTENSION_RULE = 4;
	public static final int DICTIONARY_WORDS_RULE = 5;

	public static final String BINARY_HASH        = "FingerprintHashfileGen.exe";
	public static final Integer SENSITIVE_LABEL_ID = 1;
	public static final Integer CUSTOM_RULE_TYPE = 1;
	public static final Integer PRE_DEFINED_RULE_TYPE = 0;

	public static final Long CUSTOM_RULE_CLASS_ID = 100L;
	public static final Long USER_DEFINED_LIMIT    = 1000001L;
	/**
	 * Maps each base rule table name to its custom counterpart, which is the same name with Custom
	 * in front; get returns null for any name not listed.
	 */
	public static final HashMap<String, String> CUSTOM_RULE_MAP = new HashMap<String, String>() {{
		put("DataRules", "CustomDataRules");
		put("RegexRules", "CustomRegexRules");
		put("DictionaryWords", "CustomDictionaryWords");
		put("KeywordRules", "CustomKeywordRules");
		put("FingerPrintDocumentRules", "CustomFingerPrintDocumentRules");
		put("FileExtensionRules", "CustomFileExtensionRules");
		put("DataCategory", "CustomDataCategory");
		put("DataCategoryToRuleRel", "CustomDataCategoryToRuleRel");
	}};


	/**
	 * Each value is one of CUSTOM_RULE_MAP's keys followed by Union; DataCategory and
	 * DataCategoryToRuleRel have no union entry here.
	 */
	public static class UNIONS {
		public static final String DATARULES_UNION      = "DataRulesUnion";
		public static final String REGEXRULES_UNION     = "RegexRulesUnion";
		public static final String DICTIONARYWORDS_UNION = "DictionaryWordsUnion";

		/**
		 * The constant names say FILES, but the values follow the rule table names, giving
		 * KeywordRulesUnion and FingerPrintDocumentRulesUnion.
		 */
		public static final String KEYWORDFILES_UNION   = "KeywordRulesUnion";
		public static final String FINGERPRINTFILES_UNION = "FingerPrintDocumentRulesUnion";
		public static final String FILEEXTENSION_UNION = "FileExtensionRulesUnion";
	}

	public static final String DATA_CLASS = "dataClasses";
	public static final String DLP_COUNTRIES = "countries";
	public static final String DATA_CATEGORIES = "dataCategories";
	public static final String DATA_RULES = "dataRules";
	public static final String DATA_GROUP_SUMMARY = "dataGroupSummary";

	public static final String DATA_SUB_RULE_ID = "DATASUB_RULE_ID";

	public static final String DATARULE_ID = "DATARULE_ID";
	public static final String CUSTOM_CATEGORY = "Custom Rules";

	/**
	 * 10 × 1024 × 1024 = 10,485,760, so the limit is ten mebibytes expressed in bytes.
	 */
	public static final Long KEYWORD_FILE_LIMIT = 10485760L; // 10 MB

	public static final String DATA_GROUP_ID = "dataGroupID";
	public static final String REGEX_LIST = "regexList";
	public static final String EXTENSION_LIST = "extensionList";
	
	public static final String CASE_SENSITIVE = "caseSensitive";
	public static final String FILE_LOCATION = "fileLocation";
}
