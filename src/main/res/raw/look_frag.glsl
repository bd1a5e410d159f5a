#version 300 es
// Film look parameters (the look's LUT runs in its own pass before this one).
precision highp float;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform mat3 uXtalk;
uniform vec3 uCcGain, uLift;
uniform float uRedGain, uShadowLift, uShadowTint, uToneShoulder, uSat, uColorBoost, uDesat;
uniform float uGrain, uGrainCell, uMix;
float luma(vec3 c) { return dot(c, vec3(0.2126, 0.7152, 0.0722)); }
float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }
void main() {
    vec3 src = texture(uTex, vUv).rgb;
    vec3 c = uXtalk * src;
    c *= uCcGain;
    c.r *= uRedGain;
    vec3 inv = 1.0 - clamp(c, 0.0, 1.0);
    c += uShadowLift * 0.15 * inv * inv * inv;
    c += uLift * (1.0 - clamp(c, 0.0, 1.0));
    c += (1.0 - smoothstep(0.0, 0.5, luma(c))) * uShadowTint * vec3(-0.15, 0.02, 0.15);
    c = c * (1.0 + uToneShoulder) / (1.0 + uToneShoulder * max(c, 0.0));
    c = mix(vec3(luma(c)), c, uSat * (1.0 + uColorBoost));
    if (uDesat > 0.5) c = vec3(luma(c));
    if (uGrain != 0.0) c += (hash(floor(gl_FragCoord.xy / max(uGrainCell, 1.0))) - 0.5) * uGrain / 100.0 * 0.25;
    fragColor = vec4(mix(src, c, uMix), 1.0);
}
