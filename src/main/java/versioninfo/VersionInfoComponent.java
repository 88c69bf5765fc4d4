/*
 * Builds a version string from every LibraryInfo component in the container. The set is formatted
 * once, at construction, as name/version pairs joined by single spaces. getVersionInfo then
 * appends the provider's entries after a space, formatting them the same way and reading them on
 * each call.
 */
package versioninfo;

import java.util.Iterator;
import java.util.Set;

import components.ComponentBuilder;
import components.ComponentContainer;
import components.Dependency;

public class VersionInfoComponent implements VersionInfo {
    private final String versionString;
    private final SetProvider provider;

    VersionInfoComponent(Set<LibraryInfo> libs, SetProvider provider) {
        versionString = formatLibraries(libs);
        this.provider = provider;
    }

    public static ComponentBuilder<VersionInfo> component() {
        return ComponentBuilder.of(VersionInfo.class)
                // require all library components for version string
                .add(Dependency.setOf(LibraryInfo.class))
                .factory(container -> create(container))
                .build();
    }

    private static VersionInfo create(ComponentContainer container) {
        Set<LibraryInfo> libraries = container.setOf(LibraryInfo.class);
        SetProvider versionInfoProvider = SetProvider.empty();
        return new VersionInfoComponent(libraries, versionInfoProvider);
    }

    @Override
    public String getVersionInfo() {
        // If the provider has no entries, the stored string is returned alone: a/1.0 b/2.0 stays
        // as it is, and with a provider entry c/3.0 it becomes a/1.0 b/2.0 c/3.0.
        return provider.getAll().isEmpty() ? versionString : versionString + ' ' + formatLibraries(provider.getAll());
    }

    private static String formatLibraries(Set<LibraryInfo> libraries) {
        StringBuilder versionBuilder = new StringBuilder();
        Iterator<LibraryInfo> it = libraries.iterator();
        while (it.hasNext()) {
            LibraryInfo library = it.next();
            versionBuilder.append(library.getName());
            versionBuilder.append('/');
            versionBuilder.append(library.getVersion());
            // The space goes only between entries, so an empty set gives an empty string and one
            // library gives just name/version; order follows the set's iteration.
            if (it.hasNext()) {
                versionBuilder.append(' ');
            }
        }
        return versionBuilder.toString();
    }
}
