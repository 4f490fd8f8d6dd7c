/*
 * Declares string constants that serve as index field names for dictionary entries.
 */
package org.obtefen.server.dictionary;

/**
 * Package-private, so only classes in this package can use these names.
 */
interface LuceneConstants {
	final static String LABEL_FIELD = "label";
	final static String PROPERTY_FIELD = "prop";
	final static String URI_FIELD = "uri";
	final static String TYPE_FIELD= "type";
	final static String LANG_FIELD = "lang";
	final static String ID_FIELD = "id";
}
