#version 300 es
// Halation: a red-orange glow spread around highlights above the threshold.
precision highp float;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform float uAmount, uSize, uThreshold, uMix;
uniform vec2 uTexelSize;
float luma(vec3 c) { return dot(c, vec3(0.2126, 0.7152, 0.0722)); }
void main() {
    vec3 src = texture(uTex, vUv).rgb;
    float radius = uSize / 100.0 * 0.04 + 0.004;
    vec2 r = vec2(radius * uTexelSize.x / uTexelSize.y, radius);
    float thr = uThreshold / 100.0;
    float glow = 0.0;
    for (int ring = 1; ring <= 3; ring++) {
        for (int k = 0; k < 12; k++) {
            float a = radians(float(k) * 30.0 + float(ring) * 15.0);
            vec3 s = texture(uTex, vUv + vec2(cos(a), sin(a)) * r * float(ring) / 3.0).rgb;
            glow += max(luma(s) - thr, 0.0);
        }
    }
    glow /= 36.0;
    vec3 c = src + vec3(1.0, 0.35, 0.12) * glow * uAmount / 100.0 * 2.0;
    fragColor = vec4(mix(src, c, uMix), 1.0);
}
