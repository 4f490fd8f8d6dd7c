package org.obtefen.server.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generic tree node.
 *
 */
public class TreeNode<T>
{

    private Set<T> children;
    private String uri;
    /**
     * -1 never equals a stamp, because stamps start at 1, so a new node counts as unvisited in
     * every search.
     */
    private long visited = -1;
    /**
     * Each search takes a fresh stamp, so visited marks left by earlier searches never need
     * resetting.
     */
    private static final AtomicLong visitStamps = new AtomicLong();

    public long getVisited()
    {
        return visited;
    }

    public void setVisited(long visited)
    {
        this.visited = visited;
    }

    public TreeNode(String uri)
    {
        this.uri = uri;
        children = new HashSet<T>();
    }

    protected TreeNode(String uri, Set<T> children)
    {
        this.uri = uri;
        this.children = children;
    }

    /**
     * Equality and hash use only the URI. Two nodes with the same URI are equal whatever their
     * children, and they collapse to one entry in a parent's HashSet.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so a subclass node never equals a base node with the
        // same URI.
        if (getClass() != obj.getClass())
            return false;
        @SuppressWarnings("unchecked")
        TreeNode<T> other = (TreeNode<T>) obj;
        if (uri == null)
        {
            if (other.uri != null)
                return false;
        }
        else if (!uri.equals(other.uri))
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        return result;
    }

    public String toString()
    {
        return uri;
    }

    public void addChild(T node)
    {
        children.add(node);
    }

    Iterator<T> childrenIter()
    {
        return children.iterator();
    }

    public String getURI()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    private static boolean bfsVisit(TreeNode<?> node,
            List<TreeNode<?>> bfsQ, List<TreeNode<?>> result,
            BFSFilter filter, long visitStamp)
    {
        // This node's accepted children go to result sorted by URI. URIs must be non-null here,
        // and children with equal URIs are counted once.
        Set<TreeNode<?>> sortedSet = new TreeSet<TreeNode<?>>(new Comparator<TreeNode<?>>()
        {
            public int compare(TreeNode<?> a, TreeNode<?> b)
            {
                return a.getURI().compareTo(b.getURI());
            }
        });
        // Children must be TreeNodes to be searched. Any other element type fails with
        // ClassCastException on next().
        @SuppressWarnings("unchecked")
        Iterator<TreeNode<?>> iterator = (Iterator<TreeNode<?>>) node
                .childrenIter();
        while (iterator.hasNext())
        {
            TreeNode<?> child = iterator.next();
            // Children already expanded in this search are not queued again.
            if (child.getVisited() != visitStamp)
            {
                bfsQ.add(child);
                if (addIfAccept(child, sortedSet, filter))
                {
                    // On early exit, accepted siblings met before the hit are still added, in URI
                    // order.
                    result.addAll(sortedSet);
                    return true;
                }
            }

        }
        result.addAll(sortedSet);
        return false;
    }

    /**
     * Function for performing a breath first search on a tree node , visiting
     * children in alphabetical order.
     *
     * @param root Root of the tree
     * @param result This will contain the sequence of nodes visited by the
     *            search
     * @param filter Applies some kind of criteria to the nodes and enables the
     *            search to exit on the first hit
     * @return true if the BFS should exit on the first node that matches
     *         (filter.accept() returns true) or false if a full search is to be
     *         performed.
     */

    public static boolean breathFirstSearch(TreeNode<?> root,
            List<TreeNode<?>> result, BFSFilter filter)
    {
        // A null root leaves result untouched and returns false.
        if (root != null)
        {
            List<TreeNode<?>> bfsQ = new ArrayList<TreeNode<?>>();
            bfsQ.add(root);
            // The root is tested before a stamp is taken, so an accepting root with exitOnAccept
            // ends the search at once.
            if (addIfAccept(root, result, filter))
                return true;

            long visitStamp = visitStamps.incrementAndGet();

            do
            {
                TreeNode<?> node = bfsQ.remove(0);
                // A node can be queued more than once before it is expanded. Only the first
                // dequeue expands it.
                if (node.getVisited() != visitStamp)
                {
                    if (bfsVisit(node, bfsQ, result, filter, visitStamp))
                        return true;
                    // A node is marked only after its children have been queued.
                    node.setVisited(visitStamp);
                }
            }
            while (bfsQ.size() > 0);
        }
        return false;
    }

    /**
     * Check to see if the filter accepts the node and if so add it to the
     * collection
     *
     * @param node
     * @param result
     * @param filter
     * @return true if the node was accepted and the filter has indicated that
     *         when this happens then exit the search at this point.
     */
    private static boolean addIfAccept(TreeNode<?> node,
            Collection<TreeNode<?>> result, BFSFilter filter)
    {
        // The filter sees the node's URI, through toString().
        if (filter.accept(node.toString()))
        {
            result.add(node);
            return filter.exitOnAccept();
        }
        return false;
    }

    public interface BFSFilter
    {
        /**
         * Return true if BFS should exit on the node if accepted.
         */
        public boolean exitOnAccept();

        /**
         * Return true if the node is of interest to the search.
         */

        public boolean accept(String item);

    }
}
