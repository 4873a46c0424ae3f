package com.solrevex.extension.subset;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryManager;

/**
 * A dynamic subset: a repository name belongs to it when its regular expression (the part) is found in the name. Its
 * members are the matching names of the known repositories; names are not added or removed one by one.
 */
public class ContainsMatchingSet extends AbstractSet<String> {

	private final String part;
	private final Pattern pattern;

	/**
	 * @throws java.util.regex.PatternSyntaxException
	 *             where the part is no regular expression
	 */
	public ContainsMatchingSet(String part) {
		this.part = part;
		this.pattern = part == null ? null : Pattern.compile(part);
	}

	public String getPart() {
		return part;
	}

	@Override
	public boolean contains(Object name) {
		return pattern != null && name instanceof String && pattern.matcher((String) name).find();
	}

	@Override
	public boolean add(String name) {
		return false;
	}

	@Override
	public boolean remove(Object name) {
		return false;
	}

	@Override
	public Iterator<String> iterator() {
		return matchingNames().iterator();
	}

	@Override
	public int size() {
		return matchingNames().size();
	}

	private List<String> matchingNames() {
		return RepositoryManager.getInstance(null).getRepositories().stream().map(Repository::getName)
				.filter(this::contains).collect(Collectors.toUnmodifiableList());
	}
}
