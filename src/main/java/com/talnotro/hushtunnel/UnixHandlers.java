/*
 * Declares an empty public class with no fields, methods or nested types.
 */
package com.talnotro.hushtunnel;

public class UnixHandlers
{
}
