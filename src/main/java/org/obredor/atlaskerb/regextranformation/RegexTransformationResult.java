/*
 * Holds one regex replacement attempt: the input text, the pattern and replacement used, and a
 * result and an error message, each of which may be null. It compares by value, prints every field
 * in toString, and converts to a JSONObject with one key per field.
 */
package org.obredor.atlaskerb.regextranformation;

import com.atlassian.json.jsonorg.JSONObject;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class RegexTransformationResult {
    private final String textInput;
    private final String result;
    private final String errorMessage;
    private final String regexPattern;
    private final String regexReplacement;

    public RegexTransformationResult(String textInput, String result, String errorMessage, String regexPattern, String regexReplacement) {
        this.textInput = textInput;
        this.result = result;
        this.errorMessage = errorMessage;
        this.regexPattern = regexPattern;
        this.regexReplacement = regexReplacement;
    }

    public String getTextInput() {
        return textInput;
    }

    @Nullable
    public String getResult() {
        return result;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    @Nullable
    public String getRegexPattern() {
        return regexPattern;
    }

    @Nullable
    public String getRegexReplacement() {
        return regexReplacement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegexTransformationResult other = (RegexTransformationResult) o;


        // Result and error each match only when both sides are null, or when both are non-blank
        // and equal. For example, null vs null and "a" vs "a" match, while null vs "a" does not.
        boolean resultEquals = other.getResult() == null && result == null;
        boolean errorEquals = other.getErrorMessage() == null && errorMessage == null;
        if (!StringUtils.isAnyBlank( other.result, result )) {
            resultEquals = other.getResult().equals(result);
        }
        if (!StringUtils.isAnyBlank( other.getErrorMessage() ,errorMessage)) {
            errorEquals = other.getErrorMessage().equals(errorMessage);
        }

        // The other three fields are called on this object's values, so they must be non-null here
        // or equals throws NullPointerException.
        return this.textInput.equals(other.getTextInput()) &&
                resultEquals &&
                errorEquals &&
                this.regexPattern.equals(other.getRegexPattern()) &&
                this.regexReplacement.equals( other.getRegexReplacement());
        }

    @Override
    public int hashCode() {
        // Hashes all five fields, nulls included.
        return Objects.hash(textInput, result, errorMessage, regexPattern, regexReplacement);
    }

    @Override
    public String toString() {
        return "RegexTransformationResult{" +
                "textInput='" + textInput + '\'' +
                ", result='" + result + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", regexPattern='" + regexPattern + '\'' +
                ", regexReplacement='" + regexReplacement + '\'' +
                '}';
    }

    /**
     * Stores each field under its own name.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put( "textInput", textInput );
        json.put( "result", result );
        json.put( "errorMessage", errorMessage );
        json.put( "regexPattern", regexPattern );
        json.put( "regexReplacement", regexReplacement );
        return json;
    }
}
