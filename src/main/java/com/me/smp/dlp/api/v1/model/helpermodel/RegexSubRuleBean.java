/*
 * Holds two string lists bound by Jackson, which skips unknown properties when reading. The
 * setters store the given list reference as it is, so the bean shares the list with the caller,
 * and a list that is never set stays null rather than empty.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The regex sub-rule of a data rule: its regular expressions and dictionary words.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegexSubRuleBean {

    private List<String> regexValueList;
    private List<String> dictionaryWordList;

    public List<String> getRegexValueList() {
        return regexValueList;
    }

    public void setRegexValueList(List<String> regexValueList) {
        this.regexValueList = regexValueList;
    }

    public List<String> getDictionaryWordList() {
        return dictionaryWordList;
    }

    public void setDictionaryWordList(List<String> dictionaryWordList) {
        this.dictionaryWordList = dictionaryWordList;
    }
}
