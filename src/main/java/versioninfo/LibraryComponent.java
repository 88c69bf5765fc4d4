/*
 * Registers LibraryInfo entries, each pairing a library name with a version, as components added
 * to a shared set. createWithContext declares a required Context and reads the version from it
 * only when the container builds the component, while createWithVersion registers a ready-made
 * instance.
 */
package versioninfo;

import android.content.Context;

import components.ComponentBuilder;
import components.ComponentContainer;
import components.Dependency;

public class LibraryComponent {
    public interface VersionExtractor<T> {
        String extract(T context);
    }

    public static ComponentBuilder<?> createWithContext(String name, VersionExtractor<Context> versionExtractor) {
        return ComponentBuilder.intoSet(LibraryInfo.class).add(Dependency.required(Context.class)).factory(container ->
                buildVersion(name, versionExtractor, container)
        ).build();
    }

    public static ComponentBuilder<?> createWithVersion(String name, String version) {
        return ComponentBuilder.ofInstance(LibraryInfo.create(name, version), LibraryInfo.class);
    }

    /**
     * Runs inside the factory, so the Context comes from the container.
     */
    private static LibraryInfo buildVersion(String name, VersionExtractor<Context> versionExtractor, ComponentContainer container) {
        Context context = container.get(Context.class);
        return LibraryInfo.create(name, versionExtractor.extract(context));
    }
}
