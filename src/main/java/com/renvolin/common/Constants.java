/*
 * Marker the agent implements; it declares nothing, so it hides none of the names the agent
 * uses.
 */
package com.renvolin.common;

public interface Constants
{
}
