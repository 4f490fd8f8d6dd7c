/*
 * Maps action names to handler instances in a static map. The map is filled lazily on first use
 * from classes contributed to the extension point, and register can add more entries afterwards.
 */
package org.obtefen.server.handlers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.topbraid.eclipsex.bundles.GetExtensions;
import org.topbraid.eclipsex.bundles.IFoundExtension;

public class HandlerRegistry {
	public static final String EXTENSION_POINT = "org.obtefen.server.handlers"; 

	private static Map<String, AbstractHandler<? extends Object>> handlers;

	public static AbstractHandler<? extends Object> getHandler(String action) {
		ensureHandlersExist();
		// Returns null for an unknown action.
		return handlers.get(action);
	}
	public static void register(String action, AbstractHandler<? extends Object> handler) {
		ensureHandlersExist();
		handlers.put(action, handler);
	}
	/**
	 * Synchronized so the map is built and scanned only once, even on concurrent first calls.
	 */
	private static synchronized void ensureHandlersExist() {
		if (handlers==null) {
			handlers = new HashMap<String, AbstractHandler<? extends Object>>();
			GetExtensions.getClassExtensions(EXTENSION_POINT, 
					new IFoundExtension<AbstractHandler<? extends Object>>() {
						@Override
						public FoundReturnType foundExtension(AbstractHandler<? extends Object> handler,
								IConfigurationElement element) {
							// Extensions without an action attribute are skipped. A later entry
							// with the same action, from the scan or from register, replaces an
							// earlier one.
							String action = element.getAttribute("action");
							if (action!=null) {
								handlers.put(action, handler);
							}
							// IncludeAndContinue keeps the scan going over the remaining
							// extensions.
							return FoundReturnType.IncludeAndContinue;
						}
					});
		}
	}
}
