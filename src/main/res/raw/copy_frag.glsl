#version 300 es
// Source and output copy; a linear source (RAW) is encoded to the working sRGB curve.
precision highp float;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform float uLinearIn;
vec3 encode(vec3 c) {
    c = max(c, 0.0);
    return mix(c * 12.92, 1.055 * pow(c, vec3(1.0 / 2.4)) - 0.055, step(0.0031308, c));
}
void main() {
    vec3 c = texture(uTex, vUv).rgb;
    if (uLinearIn > 0.5) c = encode(c);
    fragColor = vec4(c, 1.0);
}
