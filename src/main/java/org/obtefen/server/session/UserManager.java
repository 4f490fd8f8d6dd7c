/*
 * Maps user names to UserInfo objects through ConcurrentCreateMap's getOrCreate. The name comes
 * from the request's login principal, otherwise from the "user" parameter unless security is on
 * for an HTTP request. A missing name, or the text "null", becomes "user" plus a random UUID, so
 * each such call uses a new name.
 */
package org.obtefen.server.session;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.UUID;

import org.topbraid.core.util.IParameterProvider;
import org.topbraid.javax.util.ConcurrentCreateMap;
import org.obtefen.server.servlet.IHttpRequestPart;

public class UserManager extends ConcurrentCreateMap<String, UserInfo> {

	@Override
	public UserInfo create(String name) {
		return new UserInfo(name);
	}
	
	public UserInfo find(IParameterProvider pp) {
		return getOrCreate(userName(pp));
	}
	
	private String userLoginName(IParameterProvider pp) {
		if (pp instanceof IHttpRequestPart) {
			Principal userPrincipal = ((IHttpRequestPart)pp).getFullRequest().getUserPrincipal();
			return userPrincipal == null ? null : userPrincipal.getName();
		}
		return null;
	}

	private String userName(IParameterProvider pp) {
		String rslt = userLoginName(pp);
		if (rslt == null && !(UserInfo.SECURITY_ON && pp instanceof IHttpRequestPart)) {
			// with security on, only a login names the user of a request
			rslt = pp.getParameter("user");
		}
		if (rslt == null || rslt.equals("null")) {
			rslt = "user" + UUID.randomUUID();
		} else {
			try {
				// Both login names and parameter names are URL-decoded as UTF-8, so "a%20b"
				// becomes "a b".
				rslt = URLDecoder.decode(rslt, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new Error("UTF-8 missing.");
			}
		}
		return rslt;
	}

}
