package org.obtefen.server.session;

import java.net.URI;
import java.util.Set;

import org.topbraid.core.UserPermissions;
import org.topbraid.javax.diagnostics.Diagnostics;
import org.topbraid.javax.util.ConcurrentCreateMap;
import org.topbraid.javax.util.ConcurrentHashSet;
import org.obtefen.server.MagicURI;
import org.obtefen.server.TBLException;

/**
 * Class with information about a user.
 *
 */
public abstract class AbstractUserInfo extends ConcurrentCreateMap<URI, ClientApplicationSession> {
    /**
     * The user's name.
     */
    protected String userName;
    /**
     * Base URIs the user may write to and read from.
     */
    private final Set<URI> canWrite = new ConcurrentHashSet<URI>();
    private final Set<URI> canRead = new ConcurrentHashSet<URI>();
    private static final Diagnostics<AbstractUserInfo> diagnostics = Diagnostics.create(
            "User Information", AbstractUserInfo.class);
    private static final Diagnostics<ClientApplicationSession> casDiagnostics = Diagnostics.create(
            "User Information TBE Sessions", ClientApplicationSession.class);

    /**
     * Constructor.
     */
    public AbstractUserInfo() {
        // Each instance registers itself with the diagnostics registry here. A subclass
        // constructor body, such as DummyUserInfo's, runs only afterwards, so userName is still
        // null at registration time.
        AbstractUserInfo.diagnostics.add(this);
    }

    /**
     * Adds a permission.
     *
     * @param baseURI         the baseURI
     * @param writePermission true for write permission
     */
    public void addPermission(URI baseURI, boolean writePermission) {
        (writePermission ? this.canWrite : this.canRead).add(baseURI);

    }

    @Override
    public ClientApplicationSession create(URI k) {
        // Called by the map only for a missing key. Every new client session is also registered
        // with the session diagnostics.
        return casDiagnostics.add(new ClientApplicationSession(k, this));
    }

    @Override
    public ClientApplicationSession getOrCreate(URI k) {
        // Every lookup has side effects, even one that returns an existing session.
        // disconnectFromOldClient resets its graph sessions for reuse and drops its temporary
        // dictionaries.
        ClientApplicationSession rslt = super.getOrCreate(k);
        rslt.disconnectFromOldClient();
        return rslt;

    }

    /**
     * Gets or creates the ClientApplicationSession.
     *
     * @param uri he URI
     * @return The matching CAS.
     */
    public ClientApplicationSession getOrCreateCAS(URI uri) {
        // Goes through the overriding getOrCreate, so the disconnect step always runs.
        return getOrCreate(uri);
    }

    /**
     * Get the permissions for this user info.
     *
     * @return The permissions, nnever null.
     */
    public UserPermissions getPermissions() {
        // Lazily initialised with security enabled on the first call. This returns null unless the
        // subclass's setPermissions assigns this.permissions.
        if (this.permissions == null) {
            setPermissions(true);
        }
        return this.permissions;
    }

    /**
     * Gets the user's name.
     *
     * @return The user name.
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * "Magics" a base URI for an app URI.
     *
     * @param appURI  The appURI.
     * @param baseURI The baseURI.
     * @return the magic URI.
     * @throws TBLException if the magic URI can't be created.
     */
    public URI magicURI(String appURI, String baseURI) throws TBLException {
        // The magic URI combines app URI, user name and base URI. unmagicBaseURI recovers the base
        // URI part.
        return new MagicURI(appURI, getUserName(), baseURI).getMagicURI();

    }

    /**
     * Initializes the permissions of this user.
     *
     * @param useSecurity true to use syurity
     */
    public abstract void setPermissions(boolean useSecurity);

    /**
     * Turn a magic URI back into a base URI.  This will throw an exeption if the magic URI is incorrect
     * for any reason.
     *
     * @param magicURI a magic URI
     * @return The base URI.
     * @throws TBLException if the magic URI is incorrect.
     */
    public URI unmagicBaseURI(URI magicURI) throws TBLException {
        return new MagicURI(magicURI).getBaseURI();

    }

    /**
     * Null until setPermissions runs; subclasses assign it there.
     */
    protected UserPermissions permissions;
}
