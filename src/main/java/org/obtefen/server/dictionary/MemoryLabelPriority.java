package org.obtefen.server.dictionary;

import java.util.Map;

/**
 * LabelPriority for in-memory dictionaries; on a tie the new label wins.
 */
public class MemoryLabelPriority extends LabelPriority {
	

	MemoryLabelPriority(Map<String, Integer> labels) {
		super(labels);
	}

	@Override
	protected DictionaryEntry ifTiedReturn(DictionaryEntry currentLabel,
			DictionaryEntry newLabel) {
		// Among equally ranked labels, the last one offered is kept.
		return newLabel;
	}
	
}
