#version 300 es
// HSL: hue, saturation and luminance per band (red, orange, yellow, green, aqua, blue, purple, magenta).
precision highp float;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform float uHslHue[8];
uniform float uHslSat[8];
uniform float uHslLum[8];
uniform float uMix;
const float centers[8] = float[8](0.0, 30.0, 60.0, 120.0, 180.0, 240.0, 270.0, 300.0);
vec3 rgb2hsv(vec3 c) {
    vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
    vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));
    vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
    float d = q.x - min(q.w, q.y);
    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-10)), d / (q.x + 1e-10), q.x);
}
vec3 hsv2rgb(vec3 c) {
    vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
    return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
}
void main() {
    vec3 src = texture(uTex, vUv).rgb;
    vec3 hsv = rgb2hsv(max(src, 0.0));
    float h = hsv.x * 360.0;
    float dh = 0.0, ds = 0.0, dl = 0.0, wsum = 0.0;
    for (int i = 0; i < 8; i++) {
        float d = abs(mod(h - centers[i] + 180.0, 360.0) - 180.0);
        float w = max(0.0, 1.0 - d / 45.0);
        dh += w * uHslHue[i]; ds += w * uHslSat[i]; dl += w * uHslLum[i]; wsum += w;
    }
    if (wsum > 0.0) { dh /= wsum; ds /= wsum; dl /= wsum; }
    float colourful = smoothstep(0.0, 0.2, hsv.y);
    hsv.x = fract(hsv.x + dh / 100.0 * 30.0 / 360.0 * colourful);
    hsv.y = clamp(hsv.y * (1.0 + ds / 100.0 * colourful), 0.0, 1.0);
    hsv.z *= 1.0 + dl / 100.0 * 0.5 * colourful;
    fragColor = vec4(mix(src, hsv2rgb(hsv), uMix), 1.0);
}
