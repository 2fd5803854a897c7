// Timeline bar. u_texture is one row of GL_LUMINANCE texels, each cut id x 64 (0, 64, 128,
// 192), coloured like the cut thumbnails: 0 red, 1 blue, 2 (split V) purple, 3 (split H)
// green. The played part (left of u_progressPos, in view pixels) shows each cut's colour; the
// rest is blended toward u_color by its alpha. The playhead is a white line.
precision mediump float;
varying vec2 v_texCoord;
uniform sampler2D u_texture;
uniform vec4 u_color;
uniform float u_progressPos;

void main()
{
    float id = floor(texture2D(u_texture, v_texCoord).r * 255.0 / 64.0 + 0.5);
    vec3 cut;
    if (id < 0.5)
        cut = vec3(0.937, 0.223, 0.262);
    else if (id < 1.5)
        cut = vec3(0.054, 0.654, 0.858);
    else if (id < 2.5)
        cut = vec3(0.462, 0.364, 0.658);
    else
        cut = vec3(0.082, 0.713, 0.474);

    vec3 rgb = gl_FragCoord.x <= u_progressPos ? cut : mix(cut, u_color.rgb, u_color.a);
    if (abs(gl_FragCoord.x - u_progressPos) < 2.0)
        rgb = vec3(1.0);
    gl_FragColor = vec4(rgb, 1.0);
}
