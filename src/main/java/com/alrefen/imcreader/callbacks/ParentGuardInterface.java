package com.alrefen.imcreader.callbacks;

/**
 * Marks a screen that the parental guard covers (RendererActivity). It has no members.
 */
public interface ParentGuardInterface {
}
