package app.registrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of each named component so that creating it runs inside a trace section.
 * Unnamed components pass through unchanged, and the list keeps the registrar's order.
 */
public class TraceComponentRegistrar implements ComponentRegistrarProcessor {

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {

        List<Component<?>> list = new ArrayList<>();

        for (Component cb : registrar.getComponents()) {
            
            String traceName = cb.getName();
            Component<?> localCB = cb;
            
            if (traceName != null) {
                // Named components get a factory that runs inside a trace section
                localCB = cb.withFactory(componentContainer -> runWithTrace(traceName, cb, componentContainer));
            }
            
            list.add(localCB);
        }

        return list;
    }

    @SuppressWarnings("all")
    private static Object runWithTrace(String traceName, Component componentBuilder, ComponentContainer container) {
        
        // The finally block ends the section even when the factory throws, so every begin is
        // paired with an end.
        try {
            
            Trace.begin(traceName);
            
            return componentBuilder.getFactory().create(container);
        }
        finally {
            
            Trace.end();
        }
    }
}
