/*
 * Checks that ResultNames.getByName matches a constant only by its exact display title. The
 * constant's own name, another letter case and null each give an empty Optional.
 */
package nl.vu.psy.ams.suite.gui.tabs.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ResultNamesTest {

	@Test
	void findsByExactTitleOnly() {
		assertEquals(Optional.of(ResultNames.avHR), ResultNames.getByName("Average HR [bpm]"));
		assertTrue(ResultNames.getByName("avHR").isEmpty());
		assertTrue(ResultNames.getByName("average hr [bpm]").isEmpty());
		assertTrue(ResultNames.getByName(null).isEmpty());
	}
}
