/* Stand-in for the k-d tree library, written from its callers in this project. */
package edu.wlu.cs.levy.cg;

public class KeySizeException extends Exception {
}
