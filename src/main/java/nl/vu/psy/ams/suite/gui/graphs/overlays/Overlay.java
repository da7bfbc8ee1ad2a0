package nl.vu.psy.ams.suite.gui.graphs.overlays;

/**
 * Something drawn over a channel's trace; a drawer keeps the overlays connected to it.
 */
public interface Overlay {
}
