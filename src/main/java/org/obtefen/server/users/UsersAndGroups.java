/*
 * Gives map entries of either direction, groups-to-user or user-to-groups, one shared view with
 * user() and groups().
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Map;
import java.util.Set;

/** A user together with a set of groups, taken from a map entry.
 */
abstract class UsersAndGroups {
	
	/**
	 * Reads the entry on each call rather than copying it, so a later change to the entry's value
	 * shows through.
	 */
	static  UsersAndGroups fromGroupsToUserEntry(
		final Map.Entry<Set<Resource>, Resource> entry) {
		return new UsersAndGroups() {
			@Override
			Set<Resource> groups() {
				return entry.getKey();
			}
			@Override
			Resource user() {
				return entry.getValue();
			}
		};
	}

	/**
	 * The same adapter with the key and value roles swapped.
	 */
	static  UsersAndGroups fromUserToGroupsEntry(
			final Map.Entry<Resource, Set<Resource>> entry) {
			return new UsersAndGroups() {

				@Override
				Set<Resource> groups() {
					return entry.getValue();
				}
				@Override
				Resource user() {
					return entry.getKey();
				}
			};
		}

	
	abstract Set<Resource> groups();
	
	abstract Resource user();

}
