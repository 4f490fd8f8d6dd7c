package org.obtefen.server.session;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ListenerList;
import org.topbraid.core.TB;
import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;

/** Holds a map from session ids to sessions + a list of obituaries.
 *
 */
public abstract class AbstractSessionManager {
  /** Ended sessions leave a tombstone with the obituary notice, so even though the
   * session id is no longer known, you still get the reason it ended.
   */
  private static class TombStone {
    final String obituary;

    final long timeOfDeath;

    TombStone(final String obituary) {
      this.obituary = obituary;
      timeOfDeath = System.currentTimeMillis();
    }
  }

  /**
   * Static, so every manager instance shares one id-to-session map; ConcurrentHashMap rejects null
   * keys, so a lookup with a null id throws.
   */
  private static Map<String, ITBLGraphSession> id2Session = new ConcurrentHashMap<String, ITBLGraphSession>();

  private static Map<String, TombStone> graveyard = new ConcurrentHashMap<String, TombStone>();

  private final ListenerList listeners = new ListenerList();

  private final ClientApplicationSession theServerAsItsOwnClient = new ClientApplicationSession(URI.create("http://example.org/"),
      new DummyUserInfo("the server as its own user"));

  /** Register ourselves with TBL as their session manager.
   */
  protected AbstractSessionManager() {
    // Runs before any subclass field is assigned, so TBL is handed this object before the subclass
    // constructor has finished.
    TBL.setSessionManager(this);
  }

  public void addDiagnostics(Map<String, Double> diagnostics) {
    diagnostics.put("SessionManager.id2Session", new Double(id2Session.size()));
  }

  public void addListener(ISessionManagerListener listener) {
    listeners.add(listener);
  }

  /** Default implementation does nothing; subclasses may override.
   * @param file -- if this file is associated with one or more Views, clean them.
   */
  public void cleanViewsOfFile(IFile file) {
  }

  /** Clean the views of the file holding the session's selected base, if there is one.
   * @param session -- the session whose base file is looked up.
   */
  public void cleanViewsOfSession(final ITBLGraphSession session) {
    final IFile file = TB.getFileRegistry().getPreferredFile(session.getSelectedBaseURI());
    if (file != null) {
      cleanViewsOfFile(file);
    }
  }

  public ITBLGraphSession createServerSideSession(final URI u) {
    try {
      return theServerAsItsOwnClient.getOrCreate(u);
    } catch (TBLException e) {
      throw new RuntimeException(e);
    }
  }

  public void endClientApplicationSession(final ITBLGraphSession graphSession, final String reason) {
    endSession(graphSession.getApplicationSession(), reason);
  }

  /** Terminate a specific session, if not already gone.
   * @param graphSession -- some session to be terminated.
   * @param reason -- an obituary.
   */
  public void endSession(final ITBLGraphSession graphSession, final String reason) {
    // Removing first makes the check and the removal one atomic step, so of two concurrent calls
    // for the same id only one gets the session back and the other returns here, with no second
    // tombstone or notification.
    final ITBLGraphSession oldSession = id2Session.remove(graphSession.getSessionId());
    if (oldSession == null)
      return;
    if (oldSession != graphSession) {
      throw new IllegalStateException("internal error concerning session: " + graphSession.getSessionId());
    }
    // The graveyard is a ConcurrentHashMap, which rejects null values, so reason must not be null.
    graveyard.put(graphSession.getSessionId(), new TombStone(reason));
    // Listeners run after the session has left id2Session, so during sessionEnding getSession on
    // its id returns null while getObituary already returns the reason.
    for (final Object listener : listeners.getListeners()) {
      final ISessionManagerListener sessionListener = (ISessionManagerListener) listener;
      sessionListener.sessionEnding(graphSession, reason);
    }
  }

  /** Terminate all sessions associated with the given base.
   *
   * @param base -- a base URI.
   * @param reason -- an obituary.
   */
  public void endSessionsForBase(final URI base, final String reason) {
    // getSessions here is the live values view of a ConcurrentHashMap, whose iterator tolerates
    // the removals endSession makes during this loop.
    for (final ITBLGraphSession s : TBL.getSessionManager().getSessions()) {
      if (base.equals(s.getSelectedBaseURI())) {
        // Ends the application session that s belongs to, which may be a different session than s.
        endClientApplicationSession(s, reason);
      }
    }
  }

  /** Get the obituary in a grave, or else null.
   *
   * @param pp -- a parameter provider conventionally including a parameter "clientSessionId".
   * @return the obituary notice or else null.
   */
  public String getObituary(final IParameterProvider pp) {
    final String clientSessionId = pp.getParameter("clientSessionId");
    // A missing parameter returns null here, since a null key would make the map lookup throw.
    if (null == clientSessionId)
      return null;
    return getObituary(clientSessionId);
  }

  /** Get the obituary in a grave, or else null.
   *
   * @param clientSessionId -- in search of this session ID.
   * @return the obituary notice. May be null if no tombstone.
   */
  public String getObituary(final String clientSessionId) {
    final TombStone tombstone = graveyard.get(clientSessionId);
    return (tombstone == null) ? null : tombstone.obituary;
  }

  /** Dual: getSession(String).
   *
   * @param pp -- a parameter provider conventionally including a parameter "clientSessionId".
   * @return a session (or null if not found).
   */
  public ITBLGraphSession getSession(final IParameterProvider pp) {
    final String clientSessionId = pp.getParameter("clientSessionId");
    if (clientSessionId == null)
      return null;
    return getSession(clientSessionId);
  }

  /** Dual: getSession(IParameterProvider).
   *
   * @param clientSessionId -- the id of the wanted session.
   * @return a session or else null if not found.
   */
  public ITBLGraphSession getSession(final String clientSessionId) {
    return id2Session.get(clientSessionId);
  }

  public Collection<ITBLGraphSession> getSessions() {
    // A live view of the shared map, not a snapshot; it reflects later additions and removals.
    return id2Session.values();
  }

  /** Return a list of sessions in the order indicated.
   *
   * @param ascOrder -- to sort ascending else descending by most recent time.
   * @return the sessions.
   */
  public Collection<ITBLGraphSession> getSessionsOrderedByDate(final boolean ascOrder) {
    // Sorted on a copy, because the shared map changes concurrently and its values view cannot be
    // sorted.
    final List<ITBLGraphSession> id2SessionSorted = new ArrayList<ITBLGraphSession>(id2Session.values());

    final Comparator<ITBLGraphSession> comparator = new Comparator<ITBLGraphSession>() {

      @Override
      public int compare(final ITBLGraphSession o1, final ITBLGraphSession o2) {
        return (o1.getRecentTime()).compareTo(o2.getRecentTime());
      }
    };

    if (ascOrder) {
      Collections.sort(id2SessionSorted, comparator);
    }
    else {
      // Descending puts the most recently referenced sessions first; Collections.sort is stable,
      // so ties keep their copied order in both directions.
      Collections.sort(id2SessionSorted, Collections.reverseOrder(comparator));
    }

    return id2SessionSorted;
  }

  public Collection<ITBLGraphSession> getSessionsOrderedByUser(final boolean ascOrder) {
    final List<ITBLGraphSession> id2SessionSorted = new ArrayList<ITBLGraphSession>(id2Session.values());

    final Comparator<ITBLGraphSession> comparator = new Comparator<ITBLGraphSession>() {
      @Override
      public int compare(final ITBLGraphSession o1, final ITBLGraphSession o2) {
        return o1.getUserName().compareTo(o2.getUserName());
      }
    };

    if (ascOrder) {
      Collections.sort(id2SessionSorted, comparator);
    }
    else {
      Collections.sort(id2SessionSorted, Collections.reverseOrder(comparator));
    }

    return id2SessionSorted;
  }

  /**
   * @param user -- some principal.
   * @return the number of sessions of that user known to the session manager.
   */
  public int numberSessionsForUser(final String user) {
    int count = 0;
    for (final ITBLGraphSession ss : id2Session.values()) {
      // Exact, case-sensitive match; a null user counts nothing.
      if (ss.getUserName().equals(user))
        ++count;
    }
    return count;
  }

  /**
   * @param session -- some AbstractTBLSession
   */
  public void renumber(final AbstractTBLSession session) {
    final String removedSessionId = session.getSessionId();
    // Between this removal and storeSession below, the session is found under neither its old id
    // nor its new one.
    final ITBLGraphSession removedSession = id2Session.remove(removedSessionId);
    if (removedSession != null) {
      graveyard.put(removedSessionId, new TombStone("you or someone else using your credentials logged into TBL from another browser"));
    }
    // Must come after the removal under the old id and before storing under the new one.
    session.number();
    storeSession(session);
  }

  /**
   * @param session -- some session, registered under its id.
   */
  private void storeSession(final ITBLGraphSession session) {
    id2Session.put(session.getSessionId(), session);
  }

  /** Create a new Graph Session.
   *
   * @param clientSession -- the Client Application Session the new session belongs to.
   * @param baseURI -- Base URI uniquely names a Graph (`the graph') with some content.
   */
  protected abstract ITBLGraphSession newSession(final ClientApplicationSession clientSession, final URI baseURI) throws TBLException;

  /** Create a new Graph Session and register it with this manager.
   *
   * @param clientApplicationSession -- the Client Application Session we are running in, an interface between the client (agent/Browser) and the a Graph.
   * @param uri -- URI of the graph in our control.
   * @return the new session.
   * @throws TBLException
   */
  ITBLGraphSession createSession(final ClientApplicationSession clientApplicationSession, final URI uri) throws TBLException {
    final ITBLGraphSession rslt = newSession(clientApplicationSession, uri);
    // Stored only after newSession returns, so the map never holds a session still under
    // construction.
    storeSession(rslt);
    return rslt;
  }
}
