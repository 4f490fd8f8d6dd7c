/*
 * Checks that generating and then formatting a human-readable id for a literal wrapped in newlines
 * and tabs yields its trimmed text in quotes.
 */
package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Node;

import junit.framework.Assert;

import org.junit.Test;

public class HumanReadableIDsTest {
    @Test
    public void testFormattedIDs() {
        final HumanReadableNodeIdGenerator gen = new HumanReadableNodeIdGenerator();
        final INodeIdMap nodeIdMap = new NodeIdMap();
        String id = gen.getId(Node.createLiteral("\n\tTest With Format\t\n"));
        id = nodeIdMap.format(id);
        Assert.assertEquals("\"Test With Format\"", id);
    }
}
