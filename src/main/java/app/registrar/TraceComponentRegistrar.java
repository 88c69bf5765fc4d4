/*
 * Rewrites the Firebase components from a registrar so that each component with a name builds its
 * instance inside a trace section labelled with that name. Components without a name pass through
 * unchanged, and the returned list keeps the registrar's order.
 */
package app.registrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TraceComponentRegistrar implements ComponentRegistrarProcessor {

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {

        List<Component<?>> list = new ArrayList<>();

        for (Component component : registrar.getComponents()) {
            
            String traceName = component.getName();
            // Unnamed components keep their original factory.
            Component<?> processed = component;
            
            if (traceName != null) {
                // Named components get a factory that runs inside a trace section
                processed = component.withFactory(componentContainer -> runWithTrace(traceName, component, componentContainer));
            }
            
            list.add(processed);
        }

        return list;
    }

    @SuppressWarnings("all")
    private static Object runWithTrace(String traceName, Component component, ComponentContainer container) {
        
        try {
            
            // The section begins before the factory runs and ends in finally, so every begin is
            // matched by an end even when the factory throws.
            Trace.begin(traceName);
            
            // Calls the captured original component's factory, not the wrapped one, so the wrapper
            // does not call itself.
            return component.getFactory().create(container);
        }
        finally {
            
            Trace.end();
        }
    }
}
