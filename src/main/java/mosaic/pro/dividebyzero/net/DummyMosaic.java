/*
 * Declares a Mosaic subclass that adds no fields or methods of its own.
 */
package mosaic.pro.dividebyzero.net;

/**
 * Has only the implicit constructor, which calls Mosaic's no-argument constructor.
 */
public class DummyMosaic extends Mosaic {
}
