package net.sourceforge.obnolix.util;

/**
 * Empty class with no members.
 */
public class GeoLocation_$$ExternalSynthetic0
{
}
