#version 300 es
// A .cube LUT: 3D (sampler3D) or 1D (256×1, one curve per channel).
precision highp float;
precision highp sampler3D;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform sampler3D uLut3D;
uniform sampler2D uLut1D;
uniform float uIs3D, uLutSize, uMix;
void main() {
    vec3 src = texture(uTex, vUv).rgb;
    vec3 c = clamp(src, 0.0, 1.0);
    vec3 outc;
    if (uIs3D > 0.5) {
        outc = texture(uLut3D, c * ((uLutSize - 1.0) / uLutSize) + 0.5 / uLutSize).rgb;
    } else {
        vec3 x = c * ((uLutSize - 1.0) / uLutSize) + 0.5 / uLutSize;
        outc = vec3(texture(uLut1D, vec2(x.r, 0.5)).r, texture(uLut1D, vec2(x.g, 0.5)).g, texture(uLut1D, vec2(x.b, 0.5)).b);
    }
    fragColor = vec4(mix(src, outc, uMix), 1.0);
}
