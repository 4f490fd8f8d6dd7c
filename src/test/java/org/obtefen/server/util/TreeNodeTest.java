/*
 * Builds a root "r" with children added as "b" and then "a", and runs TreeNode.breathFirstSearch
 * with a filter that accepts either every item or one name. The result list collects the accepted
 * nodes. The boolean result tells whether the search stopped at an accepted node, which
 * exitOnAccept asks for.
 */
package org.obtefen.server.util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The breadth-first search over plain tree nodes.
 */
public class TreeNodeTest {

	private static TreeNode<TreeNode<?>> tree() {
		TreeNode<TreeNode<?>> root = new TreeNode<TreeNode<?>>("r");
		root.addChild(new TreeNode<TreeNode<?>>("b"));
		root.addChild(new TreeNode<TreeNode<?>>("a"));
		return root;
	}

	private static TreeNode.BFSFilter filter(final String match, final boolean exit) {
		return new TreeNode.BFSFilter() {
			public boolean accept(String item) {
				return match == null || match.equals(item);
			}

			public boolean exitOnAccept() {
				return exit;
			}
		};
	}

	@Test
	public void visitsChildrenInOrderEachSearch() {
		TreeNode<TreeNode<?>> root = tree();
		// Five searches on the same tree must all give the order r, a, b, so one search must not
		// change the order the next one sees.
		for (int i = 0; i < 5; i++) {
			List<TreeNode<?>> result = new ArrayList<TreeNode<?>>();
			Assert.assertFalse(TreeNode.breathFirstSearch(root, result, filter(null, false)));
			Assert.assertEquals("[r, a, b]", result.toString());
		}
	}

	@Test
	public void exitsOnAMatchingChild() {
		List<TreeNode<?>> result = new ArrayList<TreeNode<?>>();
		Assert.assertTrue(TreeNode.breathFirstSearch(tree(), result, filter("b", true)));
		Assert.assertEquals("[b]", result.toString());
	}
}
