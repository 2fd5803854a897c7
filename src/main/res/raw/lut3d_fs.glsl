// Colour lookup. u_lut holds 32 steps per channel as 32 tiles of 32x32 side by side (1024x32):
// the tile is the blue step, x within a tile the red step and y the green step. Red and green
// are interpolated by the texture filter, blue between the two nearest tiles.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
varying vec2 v_texCoord;
uniform sampler2D u_texture;
uniform sampler2D u_lut;

const float N = 32.0;

void main()
{
    vec4 c = clamp(texture2D(u_texture, v_texCoord), 0.0, 1.0);
    float b = c.b * (N - 1.0);
    float b0 = floor(b);
    float b1 = min(b0 + 1.0, N - 1.0);
    // Texel centres within a tile.
    float x = (c.r * (N - 1.0) + 0.5) / (N * N);
    float y = (c.g * (N - 1.0) + 0.5) / N;
    vec3 c0 = texture2D(u_lut, vec2(b0 / N + x, y)).rgb;
    vec3 c1 = texture2D(u_lut, vec2(b1 / N + x, y)).rgb;
    gl_FragColor = vec4(mix(c0, c1, b - b0), c.a);
}
