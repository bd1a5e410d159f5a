#version 300 es
// Detail: clarity (wide local contrast on midtones), texture (fine local contrast), noise reduction.
precision highp float;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform float uClarity, uTextureAmt, uNoise, uMix;
uniform vec2 uTexelSize;
float luma(vec3 c) { return dot(c, vec3(0.2126, 0.7152, 0.0722)); }
void main() {
    vec3 src = texture(uTex, vUv).rgb;
    vec3 fine = vec3(0.0), wide = vec3(0.0);
    for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) {
        vec2 o = vec2(float(x), float(y)) * uTexelSize;
        fine += texture(uTex, vUv + o).rgb;
        wide += texture(uTex, vUv + o * 8.0).rgb;
    }
    fine /= 9.0; wide /= 9.0;
    float l = luma(src);
    vec3 c = src + (src - wide) * uClarity / 100.0 * (1.0 - abs(l - 0.5) * 2.0);
    c += (src - fine) * uTextureAmt / 100.0;
    if (uNoise > 0.0) c = mix(c, fine, uNoise / 100.0 * 0.8);
    fragColor = vec4(mix(src, c, uMix), 1.0);
}
