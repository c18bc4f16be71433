/*
 * Serializable name and value pair with a tag set; new instances start with empty strings and an
 * immutable empty set.
 */
package com.syvoria.unica;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

class QrInfoModel implements Serializable
{
    QrInfoModel()
    {
        this.name = "";
        this.value = "";
        this.tags = Collections.emptySet();
    }

    String name;
    String value;
    Set<String> tags;
}
