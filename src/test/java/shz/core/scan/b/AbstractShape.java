/*
 * Abstract Shape in a second package, adding no members; Square extends it.
 */
package shz.core.scan.b;

import shz.core.scan.a.Shape;

public abstract class AbstractShape implements Shape {
}
