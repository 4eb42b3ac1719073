/*
 * Keeps one instance per engine class, made through its no-argument constructor on the first
 * request and returned on every later one.
 */
package com.evteza.gp.xprotocol;

import com.evteza.gp.engine.XEngine;

import java.util.HashMap;
import java.util.Map;

/** One instance of each engine class, made on first use. */
public class SingleHolder {

    private static final Map<Class<?>, XEngine> sEngines = new HashMap<>();

    /**
     * The whole lookup is synchronized, so two threads asking for the same class get the same
     * instance.
     */
    public static synchronized <T extends XEngine> T getEngine(Class<T> clazz) {
        XEngine engine = sEngines.get(clazz);
        if (engine == null) {
            try {
                // Needs an accessible no-argument constructor; otherwise the failure is rethrown
                // unchecked and nothing is stored.
                engine = clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            sEngines.put(clazz, engine);
        }
        return clazz.cast(engine);
    }
}
