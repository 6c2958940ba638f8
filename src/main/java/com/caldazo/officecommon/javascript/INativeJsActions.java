/*
 * Declares an empty interface with no methods of its own.
 */
package com.caldazo.officecommon.javascript;

public interface INativeJsActions {
    
}
