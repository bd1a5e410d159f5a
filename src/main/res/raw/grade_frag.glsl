#version 300 es
// Global grade: input matrix, channel swap, exposure (EV), white balance, tone zones, contrast,
// hue, saturation, vibrance, curves, fade, vignette, sharpen and grain. Neutral uniforms leave
// the image as it is; uMix blends the result over the input.
precision highp float;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform sampler2D uCurve;
uniform float uHasCurve;
uniform float uExposure, uContrast, uSaturation, uVibrance, uTemperature, uTint;
uniform float uHighlights, uShadows, uWhites, uBlacks, uHue, uFade, uVignette, uSharpen;
uniform vec2 uTexelSize;
uniform float uMix;
uniform mat3 uMatrix;
uniform float uInputSat;
uniform float uSwapMode;
uniform float uGrain, uGrainCell;

float luma(vec3 c) { return dot(c, vec3(0.2126, 0.7152, 0.0722)); }
vec3 toLinear(vec3 c) {
    c = max(c, 0.0);
    return mix(c / 12.92, pow((c + 0.055) / 1.055, vec3(2.4)), step(0.04045, c));
}
vec3 toWorking(vec3 c) {
    c = max(c, 0.0);
    return mix(c * 12.92, 1.055 * pow(c, vec3(1.0 / 2.4)) - 0.055, step(0.0031308, c));
}
float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }
float curve(float x, int ch) {
    vec4 v = texture(uCurve, vec2(clamp(x, 0.0, 1.0) * (255.0 / 256.0) + 0.5 / 256.0, 0.5));
    return ch == 0 ? v.r : ch == 1 ? v.g : ch == 2 ? v.b : v.a;
}

void main() {
    vec3 src = texture(uTex, vUv).rgb;
    vec3 c = src;
    if (uSharpen != 0.0) {
        vec3 blur = (texture(uTex, vUv + vec2(uTexelSize.x, 0.0)).rgb + texture(uTex, vUv - vec2(uTexelSize.x, 0.0)).rgb
                   + texture(uTex, vUv + vec2(0.0, uTexelSize.y)).rgb + texture(uTex, vUv - vec2(0.0, uTexelSize.y)).rgb) * 0.25;
        c += (c - blur) * uSharpen / 100.0 * 2.0;
    }
    c = uMatrix * c;
    c = mix(vec3(luma(c)), c, uInputSat);
    int mode = int(uSwapMode + 0.5);
    if (mode == 1) c = c.bgr; else if (mode == 2) c = c.grb; else if (mode == 3) c = c.rbg;
    else if (mode == 4) c = c.gbr; else if (mode == 5) c = c.brg;

    if (uExposure != 0.0 || uTemperature != 0.0 || uTint != 0.0) {
        // In linear light: exposure doubles per EV; temperature and tint scale R/B and G so that
        // the eyedropper's values neutralise the sampled colour.
        vec3 lin = toLinear(c) * exp2(uExposure);
        lin *= vec3(1.0 + uTemperature / 285.7143, 1.0 - uTint / 500.0, 1.0 - uTemperature / 285.7143);
        c = toWorking(lin);
    }
    float l = luma(c);
    float zones = uShadows * (1.0 - smoothstep(0.0, 0.5, l)) + uHighlights * smoothstep(0.5, 1.0, l)
                + uBlacks * (1.0 - smoothstep(0.0, 0.25, l)) + uWhites * smoothstep(0.75, 1.0, l);
    c += zones / 100.0 * 0.25;
    c = (c - 0.5) * (1.0 + uContrast / 100.0) + 0.5;
    if (uHue != 0.0) {
        float a = radians(uHue * 1.8);
        vec3 k = vec3(0.57735);
        c = c * cos(a) + cross(k, c) * sin(a) + k * dot(k, c) * (1.0 - cos(a));
    }
    float chroma = clamp(max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b)), 0.0, 1.0);
    float sat = (1.0 + uSaturation / 100.0) * (1.0 + uVibrance / 100.0 * (1.0 - chroma));
    c = mix(vec3(luma(c)), c, sat);
    if (uHasCurve > 0.5) {
        c = vec3(curve(c.r, 3), curve(c.g, 3), curve(c.b, 3));
        c = vec3(curve(c.r, 0), curve(c.g, 1), curve(c.b, 2));
    }
    if (uFade != 0.0) c = mix(c, c * 0.8 + 0.12, uFade / 100.0);
    if (uVignette != 0.0) {
        float r = length(vUv - 0.5) * 1.4142;
        c *= 1.0 - uVignette / 100.0 * smoothstep(0.35, 1.0, r);
    }
    if (uGrain != 0.0) {
        float n = hash(floor(gl_FragCoord.xy / max(uGrainCell, 1.0))) - 0.5;
        c += n * uGrain / 100.0 * 0.25;
    }
    fragColor = vec4(mix(src, c, uMix), 1.0);
}
