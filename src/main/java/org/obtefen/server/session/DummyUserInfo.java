/*
 * User info with a given name whose permissions always ignore security, whatever useSecurity is
 * passed.
 */
package org.obtefen.server.session;

import org.obtefen.server.users.PermissionsIgnored;

public class DummyUserInfo extends AbstractUserInfo {
    public DummyUserInfo(String userName) {
        this.userName = userName;
    }

    @Override
    public void setPermissions(boolean useSecurity) {
        this.permissions = new PermissionsIgnored();
    }
}
