/*
 * Marker interface the agent implements; it declares nothing.
 */
package com.renvolin.common;

public interface Constants
{
}
