package com.caldazo.officecommon.web.models.cms;

import com.caldazo.officecommon.web.models.common.ContentType;

/**
 * One of the user's recent items. The server sends the content type as its number.
 */
public class Item {
    private String name;
    private int contentType;

    public String getName() {
        return name;
    }

    public ContentType getContentType() {
        return ContentType.fromInt(contentType);
    }
}
