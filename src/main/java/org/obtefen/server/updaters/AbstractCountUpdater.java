package org.obtefen.server.updaters;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

import java.util.HashMap;
import java.util.Map;

import org.topbraid.core.graph.IAddDeleteTriple;
import org.topbraid.core.session.ISessionCallback;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.jenax.graph.TripleField;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Counts the triples of a session that match a pattern, in total or grouped by one field,
 * and reports the counts as &lt;allCounts&gt; in the first response and after every change.
 *
 * @param <K> the key the triples are counted by
 */
public abstract class AbstractCountUpdater<K> implements IAddDeleteTriple, ISessionCallback {

	/**
	 * Counts all matching triples: &lt;allCounts total="N"/&gt;
	 */
	private static class Total extends AbstractCountUpdater<Boolean> {
		Total(ITBLGraphSession session, Triple match) {
			super(session, match);
		}

		@Override
		protected Boolean key(Triple t) {
			// Every triple gets the same key, so the map holds at most one entry.
			return Boolean.TRUE;
		}

		@Override
		protected void write(Element allCounts) {
			// No entry before the first matching triple is added, which reports total="0".
			Integer total = counts.get(Boolean.TRUE);
			allCounts.setAttribute("total", String.valueOf(total == null ? 0 : total));
		}
	}

	/**
	 * Counts the matching triples per value of a field:
	 * &lt;allCounts&gt;&lt;count groupBy="id" count="n"/&gt;...&lt;/allCounts&gt;
	 */
	private static class GroupBy extends AbstractCountUpdater<Node> {
		private final TripleField field;

		GroupBy(ITBLGraphSession session, TripleField field, Triple match) {
			super(session, match);
			this.field = field;
		}

		@Override
		protected Node key(Triple t) {
			return field.getField(t);
		}

		@Override
		protected void write(Element allCounts) {
			for (Map.Entry<Node, Integer> e : counts.entrySet()) {
				Element count = allCounts.getOwnerDocument().createElement("count");
				// Keys are written as the session's node ids, the ids the client knows.
				count.setAttribute("groupBy", session.getNodeId(e.getKey()));
				count.setAttribute("count", e.getValue().toString());
				allCounts.appendChild(count);
			}
		}
	}

	/**
	 * @param groupBy the field to group by, or null for the total count
	 */
	public static AbstractCountUpdater<?> create(ITBLGraphSession session, TripleField groupBy, Triple match) {
		if (groupBy == null) {
			return new Total(session, match);
		}
		return new GroupBy(session, groupBy, match);
	}

	protected final ITBLGraphSession session;
	private final Triple match;
	protected final Map<K, Integer> counts = new HashMap<K, Integer>();
	/**
	 * Starts true so the first response reports the counts even when nothing has changed yet.
	 */
	private boolean changed = true;

	protected AbstractCountUpdater(ITBLGraphSession session, Triple match) {
		this.session = session;
		this.match = match;
	}

	/** @return the key the triple is counted by */
	protected abstract K key(Triple t);

	/** Writes the counts into the &lt;allCounts&gt; element */
	protected abstract void write(Element allCounts);

	/**
	 * A delete lowers the count. A group that reaches 0 stays in the map and is still reported
	 * with count="0".
	 */
	private void count(Triple t, int delta) {
		K k = key(t);
		Integer old = counts.get(k);
		counts.put(k, (old == null ? 0 : old) + delta);
		changed = true;
	}

	/**
	 * Synchronized like callback(), so a response never sees a count in the middle of a change.
	 */
	public synchronized void add(Triple t) {
		count(t, 1);
	}

	public synchronized void delete(Triple t) {
		count(t, -1);
	}

	/**
	 * Reports the counts from now on after every change.
	 */
	public void startListeningForGraphChanges() {
		// Only triples that match the pattern reach add() and delete().
		session.addListener(match, this);
		session.addCallback(this);
	}

	/**
	 * Writes &lt;allCounts&gt; if the counts changed since the last response.
	 * @return false: the updater keeps reporting
	 */
	public synchronized boolean callback(Document doc, IParameterProvider pp) {
		if (changed) {
			write(XMLHandlerUtil.createResultElement(doc, "allCounts"));
			changed = false;
		}
		return false;
	}

}
