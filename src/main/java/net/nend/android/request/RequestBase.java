/*
 * Empty abstract class with no fields or methods to inherit.
 */
package net.nend.android.request;

public abstract class RequestBase {
}
