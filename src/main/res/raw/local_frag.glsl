#version 300 es
// Local adjustment through a radial or linear mask (feather, angle, invert); uMaskPreview tints
// the masked area instead of showing the effect.
precision highp float;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform float uMaskPreview, uMaskType, uSize, uFeather, uAngle, uInvert, uAspect;
uniform vec2 uCenter;
uniform float uExposure, uSaturation, uTemperature, uMix;
float luma(vec3 c) { return dot(c, vec3(0.2126, 0.7152, 0.0722)); }
vec3 toLinear(vec3 c) {
    c = max(c, 0.0);
    return mix(c / 12.92, pow((c + 0.055) / 1.055, vec3(2.4)), step(0.04045, c));
}
vec3 toWorking(vec3 c) {
    c = max(c, 0.0);
    return mix(c * 12.92, 1.055 * pow(c, vec3(1.0 / 2.4)) - 0.055, step(0.0031308, c));
}
void main() {
    vec3 src = texture(uTex, vUv).rgb;
    vec2 d = vUv - uCenter;
    d.x *= uAspect;
    float m;
    if (uMaskType < 0.5) {
        float radius = max(uSize * 0.5, 0.001);
        m = 1.0 - smoothstep(radius * (1.0 - uFeather), radius + 1e-4, length(d));
    } else {
        float t = dot(d, vec2(cos(uAngle), sin(uAngle)));
        float edge = max(uSize * 0.5 * uFeather, 1e-4);
        m = 1.0 - smoothstep(-edge, edge, t);
    }
    if (uInvert > 0.5) m = 1.0 - m;
    vec3 lin = toLinear(src) * exp2(uExposure);
    lin *= vec3(1.0 + uTemperature / 285.7143, 1.0, 1.0 - uTemperature / 285.7143);
    vec3 c = toWorking(lin);
    c = mix(vec3(luma(c)), c, 1.0 + uSaturation / 100.0);
    vec3 outc = mix(src, c, m * uMix);
    if (uMaskPreview > 0.5) outc = mix(src, vec3(1.0, 0.25, 0.2), m * 0.6);
    fragColor = vec4(outc, 1.0);
}
