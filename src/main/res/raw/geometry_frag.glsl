#version 300 es
// Lens desqueeze and crop: the output covers the crop window (uCrop = ox, oy, sx, sy), turned by
// uRot about its centre and scaled by uAutoCrop, with a keystone tilt (uPersp = horizontal, vertical).
precision highp float;
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTex;
uniform vec4 uCrop;
uniform float uRot, uAutoCrop;
uniform vec2 uSrcSize, uPersp;
void main() {
    vec2 uv = vUv;
    uv.x = 0.5 + (uv.x - 0.5) * (1.0 + uPersp.y * (uv.y - 0.5));
    uv.y = 0.5 + (uv.y - 0.5) * (1.0 + uPersp.x * (uv.x - 0.5));
    vec2 p = (uv - 0.5) * uCrop.zw * uSrcSize * uAutoCrop;
    p = mat2(cos(uRot), sin(uRot), -sin(uRot), cos(uRot)) * p;
    vec2 st = uCrop.xy + uCrop.zw * 0.5 + p / uSrcSize;
    bool inside = all(greaterThanEqual(st, vec2(0.0))) && all(lessThanEqual(st, vec2(1.0)));
    fragColor = inside ? vec4(texture(uTex, st).rgb, 1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
