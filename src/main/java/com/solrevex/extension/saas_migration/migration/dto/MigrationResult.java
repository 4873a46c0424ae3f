/*
 * Collects the outcome of a migration for each path, where an outcome is a message plus a state,
 * and is filled through the Builder. The builder's map keeps insertion order, and the constructor
 * copies it into an unmodifiable LinkedHashMap, so later builder calls cannot change a result that
 * was already built. The query methods filter that map by state. Only the project id can still
 * change after build.
 */
package com.solrevex.extension.saas_migration.migration.dto;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MigrationResult {


    public static class Result {
        /**
         * Both shared instances carry an empty message; WARNING uses the RENAMED state, so it
         * appears in getWarningResults and not among the successes.
         */
        public static final Result SUCCESS = new Result("", ResultState.SUCCESSFUL);
        public static final Result WARNING = new Result("", ResultState.RENAMED);


        private final String message;
        private final ResultState resultState;
        public Result(String message, ResultState resultState) {
            this.message = message;
            this.resultState = resultState;
        }

        public String getMessage() {
            return message;
        }

        public ResultState getResultState() {
            return resultState;
        }
    }


    private final Map<String, Result> resultMap;


    public Map<String, Result> getResults() {
        return resultMap;
    }

    /**
     * Maps path to message for FAILED entries only; toUnmodifiableMap rejects nulls, so an entry
     * added as failed("a", null) makes this call throw NullPointerException. The returned map does
     * not keep insertion order.
     */
    public Map<String, String> getFailedResults() {
        return resultMap.entrySet().stream().filter(e -> e.getValue().getResultState() == ResultState.FAILED)
                .collect(Collectors.toUnmodifiableMap(e -> e.getKey(), e -> e.getValue().getMessage()));
    }

    /**
     * Returns only the paths, since successes carry no message; toUnmodifiableList keeps the
     * stream order, which is the insertion order of the LinkedHashMap.
     */
    public List<String> getSuccessfulResults() {
        return resultMap.entrySet().stream().filter(e -> e.getValue().getResultState() == ResultState.SUCCESSFUL)
                .map(e -> e.getKey())
                .collect(Collectors.toUnmodifiableList());
    }

    public Map<String, String> getWarningResults() {
        return resultMap.entrySet().stream().filter(e -> e.getValue().getResultState() == ResultState.RENAMED)
                .collect(Collectors.toUnmodifiableMap(e -> e.getKey(), e -> e.getValue().getMessage()));
    }

    public enum ResultState {
        SUCCESSFUL,
        FAILED,
        RENAMED
    }

    private String projectId;


    private MigrationResult(Map<String, Result> results, String projectId) {
        // The defensive copy detaches the result from the builder's map, so a builder that is
        // reused after build does not alter this instance.
        this.resultMap =  Collections.unmodifiableMap(new LinkedHashMap<>(results));
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public static MigrationResult.Builder builder() {
        return new MigrationResult.Builder();
    }

    public static class Builder {

        private Map<String, Result> resultMap = new LinkedHashMap<>();
        private String projectId;

        /**
         * A later call for the same path replaces the earlier outcome but keeps its original
         * position; e.g. failed("x", "m") then successful("x") leaves x as SUCCESSFUL in its first
         * slot.
         */
        public Builder addResult(String path, Result message) {
            resultMap.put(path, message);
            return this;
        }

        public Builder failed(String path, String message) {
            resultMap.put(path, new Result(message, ResultState.FAILED));
            return this;
        }

        public Builder warning(String path, String message) {
            resultMap.put(path, new Result(message, ResultState.RENAMED));
            return this;
        }

        public Builder successful(String path) {
            resultMap.put(path, Result.SUCCESS);
            return this;
        }

        public Builder forProject(String projectId) {
            this.projectId = projectId;
            return this;
        }

        /**
         * The builder stays usable after this call; each build takes a snapshot of the current map
         * and project id.
         */
        public MigrationResult build() {
            return new MigrationResult(resultMap, projectId);
        }
    }
}
