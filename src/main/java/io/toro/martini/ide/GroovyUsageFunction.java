/*
 * Filters the child usages of a Groovy file usage for a given class name. Only usages whose
 * location has the Groovy extension and that have children are processed. Children whose location
 * matches the class-name pattern, or starts with "*", are dropped. The result is a new usage with
 * the remaining children, or null if none are left.
 */
package io.toro.martini.ide;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class GroovyUsageFunction implements UsageFunction<String> {

	private static final FileExtension FILE_EXTENSION = FileExtension.GROOVY;

	public boolean supports(final Usage usage) {
		if (Path.class.isAssignableFrom(usage.type())) {
			// Locations without an extension map to false through orElse.
			return UsageUtils.getFileExtension(usage.location()).map(extension -> FILE_EXTENSION.getFileExtension().equals(extension) && !usage.usages().isEmpty()).orElse(false);
		}
		return false;
	}

	@Override
	public Usage apply(final String needle, final Usage usage) {
		final Set<Usage> usages = usage.usages();
		if (!supports(usage) || usages.isEmpty()) {
			// Unsupported usages pass through unchanged, unlike a fully filtered one, which
			// becomes null below.
			return usage;
		}
		final Pattern classMatcher = UsageUtils.getPattern().apply(UsageUtils.getClassName(needle));
		final Set<Usage> filteredUsages = new HashSet<>();
		for (final Usage childUsage : usages) {
			final String location = childUsage.location();
			// Wildcard locations starting with "*" are always removed, whatever the pattern
			// matches.
			if (!classMatcher.matcher(location).find() && !location.startsWith("*")) {
				filteredUsages.add(childUsage);
			}
		}
		if (!filteredUsages.isEmpty()) {
			return Usage.create(usage.type(), usage.location(), filteredUsages);
		}
		// Null, not the original usage, signals that nothing remains after filtering.
		return null;
	}
}
