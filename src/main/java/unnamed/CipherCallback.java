/*
 * Adds no methods; any CipherCallback is used as a CipherAction.
 */
package unnamed;

public interface CipherCallback extends CipherAction {
}
