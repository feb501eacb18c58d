/*
 * Declares an empty final class with only a public no-argument constructor.
 */
package app.lasso.camera;

public final class StateSwitchMap {

    public StateSwitchMap() {
    }
}
