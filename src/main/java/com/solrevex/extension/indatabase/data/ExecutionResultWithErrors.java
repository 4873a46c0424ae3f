/*
 * Pairs the builder holding a query's rows with the warning messages the database raised for that
 * query. Both values are stored as passed in and exposed through getters. equals, hashCode and
 * toString cover both fields and handle nulls.
 */
package com.solrevex.extension.indatabase.data;

import com.solrevex.example.utils.ExampleSetBuilder;

import java.util.List;

/**
 * Result of a successful SQL execution on an InDBExampleSet that collects any
 * non-fatal error messages (i.e. warnings) that were raised by the database.
 */
public final class ExecutionResultWithErrors {

	private final ExampleSetBuilder exampleSetBuilder;
	private final List<String> errors;

	/**
	 * Constructor.
	 * @param exampleSetBuilder records of the query result.
	 * @param errors error messages raised by database.
	 */
	public ExecutionResultWithErrors(ExampleSetBuilder exampleSetBuilder, List<String> errors) {
		// Neither argument is checked or copied, so later changes to the caller's list show
		// through getErrors.
		this.exampleSetBuilder = exampleSetBuilder;
		this.errors = errors;
	}

	public ExampleSetBuilder getExampleSetBuilder() {
		return exampleSetBuilder;
	}

	public List<String> getErrors() {
		return errors;
	}

	@java.lang.Override
	public boolean equals(final java.lang.Object o) {
		if (o == this) return true;
		// A null o fails the instanceof test and gives false. Because the class is final, only
		// another ExecutionResultWithErrors can match.
		if (!(o instanceof ExecutionResultWithErrors other)) return false;
		final java.lang.Object this$exampleSetBuilder = this.getExampleSetBuilder();
		final java.lang.Object other$exampleSetBuilder = other.getExampleSetBuilder();
		// Two null builders count as equal, and a null on only one side makes the objects unequal.
		if (this$exampleSetBuilder == null ? other$exampleSetBuilder != null :
				!this$exampleSetBuilder.equals(other$exampleSetBuilder)) return false;
		final java.lang.Object this$errors = this.getErrors();
		final java.lang.Object other$errors = other.getErrors();
		if (this$errors == null ? other$errors != null : !this$errors.equals(other$errors)) return false;
		return true;
	}

	@java.lang.Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final java.lang.Object $exampleSetBuilder = this.getExampleSetBuilder();
		// A null field contributes 43 instead of a hash. With both fields null the result is
		// (1*59+43)*59+43 = 6061.
		result = result * PRIME + ($exampleSetBuilder == null ? 43 : $exampleSetBuilder.hashCode());
		final java.lang.Object $errors = this.getErrors();
		result = result * PRIME + ($errors == null ? 43 : $errors.hashCode());
		return result;
	}

	@java.lang.Override
	public java.lang.String toString() {
		return "ExecutionResultWithErrors(exampleSetBuilder=" + this.getExampleSetBuilder() + ", errors=" + this.getErrors() + ")";
	}
}
