/*
 * Checked exception with no fields beyond its fixed serialization version.
 */
package com.zennomex.srm.exception;

public class SrmException extends Exception {

    private static final long serialVersionUID = 1L;
}
