// Transforms the quad by u_transform; no texture coordinates.
attribute vec4 a_position;
uniform mat4 u_transform;

void main()
{
    gl_Position = u_transform * a_position;
}
