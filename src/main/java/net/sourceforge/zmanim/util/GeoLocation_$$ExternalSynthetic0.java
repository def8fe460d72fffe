/*
 * Declares an empty public class that has no fields or methods.
 */
package net.sourceforge.zmanim.util;

public class GeoLocation_$$ExternalSynthetic0
{
}
