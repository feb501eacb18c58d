/*
 * Declares no methods of its own; it only extends PracticeListener.
 */
package app.practice.callback;

public interface AdvancedListener extends PracticeListener {
}
