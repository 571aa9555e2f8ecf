/*
 * Concrete Shape in the first package, returning a fixed area of pi.
 */
package shz.core.scan.a;

public class Circle implements Shape {
    @Override
    public double area() {
        return Math.PI;
    }
}
