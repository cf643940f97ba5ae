package com.norrolio.tacsag.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the library.
 */
public final class Const {

    /** The charset SAML text is encoded with before it is parsed. */
    public static final Charset utf8Charset = StandardCharsets.UTF_8;
}
