/*
 * Checked exception type that adds no members of its own.
 */
package de.quatetra.applib.data;

public class IncompatibleAPIVersionException extends Exception {

}
