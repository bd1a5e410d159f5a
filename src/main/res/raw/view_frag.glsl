#version 300 es
// Stage view: aspect fit, zoom and pan (image-normalised, y up), then FILMIC (highlight
// shoulder) or CLIP.
precision highp float;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform vec2 uFit, uPan;
uniform float uZoom, uFilmic;
void main() {
    vec2 st = 0.5 + uPan + (vUv - 0.5) * uFit / uZoom;
    if (any(lessThan(st, vec2(0.0))) || any(greaterThan(st, vec2(1.0)))) {
        fragColor = vec4(0.043, 0.043, 0.047, 1.0);
        return;
    }
    vec3 c = max(texture(uTex, st).rgb, 0.0);
    if (uFilmic > 0.5) {
        const float knee = 0.8;
        vec3 over = max(c - knee, 0.0) / (1.0 - knee);
        c = mix(c, knee + (1.0 - knee) * (1.0 - exp(-over)), step(knee, c));
    }
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
