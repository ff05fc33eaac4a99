/*
 * Pulls resultStatus out of an Alipay result string. parse must run before getResultStatus, which
 * otherwise stays null, as it does for a null string or no match.
 */
package com.obnovan.danmeng.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The result string of an Alipay payment, of the form
 * "resultStatus={9000};memo={...};result={...}". resultStatus 9000 means paid, 8000 waiting for
 * confirmation; anything else is a failure.
 */
public class PayResult {

    /** A value runs to the "}" that ends the string or is followed by the next key. */
    private static final Pattern FIELD = Pattern.compile(
            "(resultStatus|memo|result)=\\{(.*?)\\}(?=;(?:resultStatus|memo|result)=\\{|$)", Pattern.DOTALL);

    private final String rawResult;

    private String resultStatus;

    public PayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    public void parse() {
        if (rawResult == null) {
            return;
        }
        Matcher matcher = FIELD.matcher(rawResult);
        // Every pair is scanned and a repeated resultStatus leaves the last value; for
        // "resultStatus={9000};memo={};result={a}b}" the values are 9000, empty and a}b.
        while (matcher.find()) {
            if ("resultStatus".equals(matcher.group(1))) {
                resultStatus = matcher.group(2);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
