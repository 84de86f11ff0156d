/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: keeps the fonts of an
 * engine.
 */
package org.andengine.opengl.font;

public class FontManager {
}
