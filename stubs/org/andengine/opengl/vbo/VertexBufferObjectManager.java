/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: keeps the vertex
 * buffers of the shapes (none here: nothing is drawn).
 */
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
