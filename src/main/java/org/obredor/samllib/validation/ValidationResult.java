/*
 * Pairs a result type with an optional message and a model map of the objects involved, which
 * validators attach when recording a problem. All fields are final, but the model map is stored
 * and returned exactly as passed, so later changes to it by the caller show through.
 */
package org.obredor.samllib.validation;

import java.util.Map;

public class ValidationResult {
    private final ResultType type;
    private final Map<String,Object> model;
    private final String message;

    public ValidationResult(String message, ResultType type, Map<String,Object> model) {
        this.message = message;
        this.type = type;
        this.model = model;
    }

    /**
     * Results built this way carry a null message.
     */
    public ValidationResult(ResultType type, Map<String,Object> model) {
        this.type = type;
        this.model = model;
        this.message = null;
    }

    public String getMessage() {
        return message;
    }

    public Map<String,Object> getModel() {
        return model;
    }

    public ResultType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ValidationResult{" +
                "type=" + type +
                ", model=" + model +
                ", message='" + message + '\'' +
                '}';
    }
}
