/*
 * Stand-in for org.obtefen.ensemble.EnsembleActivator, the activator of the sibling bundle that ships
 * the server project's zip (that bundle is not available). Only its class loader is used: TBLProject loads
 * org/obtefen/ensemble/data/server.obtefen.org.zip through it; the build makes that zip.
 */
package org.obtefen.ensemble;

public class EnsembleActivator {
}
