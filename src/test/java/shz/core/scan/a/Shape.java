/*
 * Interface with one area method, implemented in both shape packages.
 */
package shz.core.scan.a;

public interface Shape {
    double area();
}
