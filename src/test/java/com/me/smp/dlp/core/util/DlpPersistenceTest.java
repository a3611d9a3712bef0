package com.me.smp.dlp.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.api.v1.model.helpermodel.RegexSubRuleBean;
import com.me.smp.dlp.core.constants.DataClassificationConstants;
import com.me.smp.examplehost.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 2: the persistence layer (H2) as the module's own classes use it. */
public class DlpPersistenceTest {

    @BeforeClass
    public static void freshDatabase() throws Exception {
        HostTestSupport.freshHome();
    }

    private static String storedParam(String name) throws Exception {
        Row row = DataAccess.get("DLPPARAMS", new Criteria(Column.getColumn("DLPPARAMS", "PARAM_NAME"), name, QueryConstants.EQUAL)).getRow("DLPPARAMS");
        return row == null ? null : (String) row.get("PARAM_VALUE");
    }

    @Test
    public void dlpParameterIsWrittenReadBackAndDeleted() throws Exception {
        assertEquals("30", DlpParamUtil.getDlpParameter("dashboarddaylimit"));
        assertNull(DlpParamUtil.getDlpParameter("testParam"));

        DlpParamUtil.updateDlpParameter("testParam", "1");
        DlpParamUtil.updateDlpParameter("testParam", "2");
        assertEquals("2", DlpParamUtil.getDlpParameter("testParam"));
        assertEquals("2", storedParam("testParam"));
        // Not in the cache under this spelling: read from the table, where the name matches without case.
        assertEquals("2", DlpParamUtil.getDlpParameter("TESTPARAM"));

        DlpParamUtil.deleteDlpParameter("testParam");
        assertNull(storedParam("testParam"));
        assertNull(DlpParamUtil.getDlpParameter("testParam"));
    }

    private static Long customRule(DataClassificationUtil util, String name, int subRuleType, long customerId) throws Exception {
        HashMap<String, Object> summary = new HashMap<>();
        summary.put("dataRuleName", name);
        summary.put("dataRuleDescription", name + " rule");
        summary.put("subRuleTypeId", subRuleType);
        summary.put("noOfOccurrence", 1L);
        return util.createCustomDataRule(summary, 2L, 1000L, customerId);
    }

    /** Generated ids, placeholders copied into child rows, and the union / join / group-by queries over the rule tables. */
    @Test
    public void customRulesGetGeneratedIdsAndTheRuleQueriesReturnTheirRows() throws Exception {
        DataClassificationUtil util = new DataClassificationUtil();
        Long regexRule = customRule(util, "Employee id", DataClassificationConstants.REGEX_RULE, 1L);
        assertEquals(Long.valueOf(1000001L), regexRule);

        util.createCustomCategoryToRuleRel(regexRule, "Employee id", "Employee id rule");
        DataObject link = DataAccess.get("CustomDataCategoryToRuleRel",
                new Criteria(Column.getColumn("CustomDataCategoryToRuleRel", "DATARULE_ID"), regexRule, QueryConstants.EQUAL));
        Row linkRow = link.getFirstRow("CustomDataCategoryToRuleRel");
        assertEquals(Long.valueOf(1000001L), linkRow.get("DATA_CATEGORYTORULE_REL_ID"));
        assertEquals(Long.valueOf(1000001L), linkRow.get("DATACATEGORY_ID"));
        Row category = DataAccess.get("CustomDataCategory", (Criteria) null).getFirstRow("CustomDataCategory");
        assertEquals(Long.valueOf(1000001L), category.get("DATACATEGORY_ID"));
        assertEquals("Employee id", category.get("DATACATEGORY_NAME"));

        RegexSubRuleBean regexBean = new RegexSubRuleBean();
        regexBean.setRegexValueList(Arrays.asList("E[0-9]{5}", "EMP-[0-9]+"));
        regexBean.setDictionaryWordList(Collections.singletonList("employee"));
        util.createCustomSubRules(regexRule, 1L, DataClassificationConstants.REGEX_RULE, regexBean, null, null, null);
        Long extensionRule = customRule(util, "Office files", DataClassificationConstants.FILE_EXTENSION_RULE, 1L);
        assertEquals(Long.valueOf(1000002L), extensionRule);
        util.createCustomSubRules(extensionRule, 1L, DataClassificationConstants.FILE_EXTENSION_RULE, null, null, null, Arrays.asList("docx", "xlsx"));
        Long otherCustomerRule = customRule(util, "Other customer", DataClassificationConstants.FILE_EXTENSION_RULE, 2L);
        util.createCustomSubRules(otherCustomerRule, 2L, DataClassificationConstants.FILE_EXTENSION_RULE, null, null, null, Collections.singletonList("pdf"));

        // A predefined rule with one regex (the table the definitions sync fills).
        DataObject predefined = SyMUtil.getPersistence().constructDataObject();
        Row rule = new Row("DataRules");
        rule.set("DATARULE_ID", 101L);
        rule.set("DATARULE_NAME", "Credit card");
        rule.set("RULE_TYPE", 1);
        rule.set("DATASUB_RULE_TYPEID", DataClassificationConstants.REGEX_RULE);
        predefined.addRow(rule);
        Row regex = new Row("RegexRules");
        regex.set("REGEX_ID", 501L);
        regex.set("DATARULE_ID", 101L);
        regex.set("REGEX_VALUE", "[0-9]{16}");
        predefined.addRow(regex);
        SyMUtil.getPersistence().add(predefined);

        // Union of predefined and custom rules (customer 1 only), left-joined to each sub-rule union.
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(util.getAllDataRules(null, Collections.singletonList(1L)));
        List<String> rows = new ArrayList<>();
        while (ds.next()) {
            rows.add(ds.getValue("DATARULE_NAME") + "|" + ds.getValue("REGEX_VALUE") + "|" + ds.getValue("DICTIONARY_WORD")
                    + "|" + ds.getValue("FILE_EXTENSION_VALUE"));
        }
        Collections.sort(rows);
        assertEquals(Arrays.asList("Credit card|[0-9]{16}|null|null", "Employee id|EMP-[0-9]+|employee|null",
                "Employee id|E[0-9]{5}|employee|null", "Office files|null|null|docx", "Office files|null|null|xlsx"), rows);

        // Only the listed rule ids, from both branches of the union.
        ds = DMDataSetWrapper.executeQuery(util.getAllDataRules(Arrays.asList(101L, otherCustomerRule), null));
        List<Object> ids = new ArrayList<>();
        while (ds.next()) {
            ids.add(ds.getValue("DATARULE_ID"));
        }
        Collections.sort((List) ids);
        assertEquals(Arrays.asList(101L, otherCustomerRule), ids);

        // Group-by count of custom rules per sub-rule type, every type present.
        Map<Integer, Integer> counts = util.getCustomRulesCount();
        assertEquals(Integer.valueOf(1), counts.get(DataClassificationConstants.REGEX_RULE));
        assertEquals(Integer.valueOf(2), counts.get(DataClassificationConstants.FILE_EXTENSION_RULE));
        assertEquals(Integer.valueOf(0), counts.get(DataClassificationConstants.KEYWORD_RULE));

        // Deleting the rule alone removes its sub-rules and category link (cascade).
        util.deleteCustomDataRule(Collections.singletonList(regexRule));
        assertTrue(DataAccess.get("CustomRegexRules", (Criteria) null).isEmpty());
        assertTrue(DataAccess.get("CustomDataCategoryToRuleRel", (Criteria) null).isEmpty());
    }
}
