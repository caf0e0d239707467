/*
 * Firebase marker interface; EMViewController skips the start-time token check for activities that
 * implement it.
 */
package au.alrevo;

import au.galdavo.EMIFirebase;

public interface EMIImeiFirebase extends EMIFirebase {
}
