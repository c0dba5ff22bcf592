package com.quavotec.pireminder.model;

import java.io.Serializable;

/**
 * Monetization settings a User carries; nothing reads them yet.
 */
public class MonetizeOptions implements Serializable {

    private static final long serialVersionUID = 1L;
}
