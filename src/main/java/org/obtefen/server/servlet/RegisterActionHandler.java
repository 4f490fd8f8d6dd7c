package org.obtefen.server.servlet;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.AbstractSessionlessDOMHandler;
import org.obtefen.server.handlers.HandlerRegistry;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.users.PermissionDeniedException;
import org.obtefen.server.workspace.UsersVocab;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handler that registers other TBL Handlers. The new registered Handler will
 * last only as long as TBL is running. Only a user who may change the management information
 * may register one, and only a subclass of {@link AbstractSessionlessDOMHandler}.
 * 
 * 
 */
public class RegisterActionHandler extends AbstractSessionlessDOMHandler {

	@Override
	public void handle(final IParameterProvider pp, final Document doc)
			throws TBLException {
		final String action = pp.getParameter("register");
		final String className = pp.getParameter("class");
		// Permission is checked before any class is loaded, so callers without it never cause
		// class loading.
		if (!TBL.getUserInfo(pp).getPermissions()
				.canWriteGraph(TBL.createURI(UsersVocab.AllManagementInformation.getURI()))) {
			throw new PermissionDeniedException("you don't have permission to register an action");
		}
		AbstractSessionlessDOMHandler newInstance;
		try {
			// With initialize=false, static initializers run only at newInstance(). The class
			// needs an accessible no-arg constructor. A missing class, a null name or a
			// non-handler class all end up as TBLException.
			newInstance = Class.forName(className, false, getClass().getClassLoader())
					.asSubclass(AbstractSessionlessDOMHandler.class).newInstance();
		} catch (final Exception e) {
			throw new TBLException(e);
		}

		// Any handler registered earlier under the same action name is replaced or kept, as
		// HandlerRegistry decides.
		HandlerRegistry.register(action,
				newInstance);

		final Element result = XMLHandlerUtil.getResultElement(doc);
		final Element r = doc.createElement("register");
		r.setAttribute("action", action);
		r.setAttribute("msg", "registered as a handler");
		result.appendChild(r);
	}

}
