/*
 * Checked signal that an annotated mandatory JSON field was absent.
 */
package mobi.zennotix.json;

public class ITPJsonObjectMandatoryFieldException extends Exception {
}
