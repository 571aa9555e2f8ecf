/*
 * Concrete Shape reached through AbstractShape, returning a fixed area of one.
 */
package shz.core.scan.b;

public class Square extends AbstractShape {
    @Override
    public double area() {
        return 1;
    }
}
