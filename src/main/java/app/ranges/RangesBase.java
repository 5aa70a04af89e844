/*
 * An empty abstract class visible only within the app.ranges package.
 */
package app.ranges;

abstract class RangesBase {
}
