package com.caldazo.officecommon.web.common.listeners;

import com.caldazo.officecommon.web.models.common.Error;

/**
 * Common base so every request type shares one error path.
 */
public interface ErrorListener {
    // Occurs when the request cannot be processed for specific reasons
    void onError(Error e);
    // Occurs when some unexpected exception occur
    void onCatastrophic(Error e);
}
