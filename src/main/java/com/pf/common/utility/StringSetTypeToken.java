/*
 * Gson type token that captures Set<String> through subclassing, for generic deserialization.
 */
package com.pf.common.utility;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

class StringSetTypeToken extends TypeToken<Set<String>>
{
    public StringSetTypeToken()
    {
    }
}
