#version 300 es
// Film look parameters (the look's LUT runs in its own pass before this one, its halation after).
precision highp float;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform mat3 uColorMatrix;
uniform vec3 uGamma, uToneR;
uniform float uLift, uContrast, uWarmth, uSat, uBw;
uniform float uGrain, uGrainCell, uMix;
float luma(vec3 c) { return dot(c, vec3(0.2126, 0.7152, 0.0722)); }
float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }
void main() {
    vec3 src = texture(uTex, vUv).rgb;
    vec3 c = uColorMatrix * src;
    c = pow(max(c, 0.0), 1.0 / uGamma);
    c += uToneR * (1.0 - clamp(c, 0.0, 1.0));
    vec3 s = clamp(c, 0.0, 1.0);
    c = mix(c, s * s * (3.0 - 2.0 * s), uContrast);
    c = uLift + c * (1.0 - uLift);
    c *= vec3(1.0 + uWarmth * 0.5, 1.0, 1.0 - uWarmth * 0.5);
    c = mix(vec3(luma(c)), c, uSat);
    if (uBw > 0.5) c = vec3(luma(c));
    if (uGrain != 0.0) c += (hash(floor(gl_FragCoord.xy / max(uGrainCell, 1.0))) - 0.5) * uGrain / 100.0 * 0.25;
    fragColor = vec4(mix(src, c, uMix), 1.0);
}
