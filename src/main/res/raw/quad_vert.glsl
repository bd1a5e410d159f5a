#version 300 es
// Full-screen quad shared by every pass; uFlipY flips rows for readback.
layout(location = 0) in vec2 aPos;
uniform float uFlipY;
out vec2 vUv;
void main() {
    vUv = aPos * 0.5 + 0.5;
    if (uFlipY > 0.5) vUv.y = 1.0 - vUv.y;
    gl_Position = vec4(aPos, 0.0, 1.0);
}
