/*
 * User record that builds per-user permissions only when both the global switch and the caller's
 * flag enable security, and otherwise ignores permissions.
 */
package org.obtefen.server.session;

import org.topbraid.core.TB;
import org.obtefen.server.users.PermissionsIgnored;

public class UserInfo extends AbstractUserInfo {

	public static boolean SECURITY_ON = true;

	public UserInfo(String name) {
		userName = name;
	}

	@Override
	public void setPermissions(boolean useSecurity) {
		if (SECURITY_ON && useSecurity) {
			permissions = TB.getPersonality().createPermissions(userName);
		} else {
			permissions = new PermissionsIgnored(); 
		}
	}
	
}
