#version 150 core

// Круг в кадре, по uPass: 0 — узор на земле, 3 — свет над узором, 1 — туман в половинную цель,
// 2 — наложение тумана на кадр. Позиции — относительно камеры; uRo = камера - центр круга.
uniform mat4  uInvVP;
uniform float uTime;
uniform int   uSteps;
uniform sampler2D uMap;
uniform sampler2D uDepth;
uniform sampler2D uSrc;
uniform sampler2D uDepthEnt;
uniform float uThinY;       // <= -1e8: глубины сущностей нет
uniform vec2  uDepthTexel;
uniform int   uPass;
uniform vec2  uRes;
uniform vec3  uRo;
uniform vec3  uColor;
uniform float uMapHalf;
uniform float uFade;
uniform float uReson;
uniform int   uFigure;
uniform int   uRings;
uniform float uRingRadii[3];
uniform int   uPhase;
uniform float uPhaseT;
uniform float uDraw;
uniform float uSeq;
uniform float uFog;
uniform float uFogH;

in vec2 v_uv;

out vec4 fragColor;

vec3 viewPos(float depth) {
    vec4 p = uInvVP * vec4(v_uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

vec4 mapAt(vec2 xz, float lod) {
    float inside = step(max(abs(xz.x), abs(xz.y)), uMapHalf);
    return textureLod(uMap, xz / uMapHalf * 0.5 + 0.5, lod) * inside;
}

float strength() {
    return (0.6 + 0.8 * uReson) * (1.0 + 0.25 * float(uPhase)) * (1.0 + exp(-uPhaseT * 2.0) * float(uPhase > 0));
}

float outerRadius() {
    float outer = 0.0;
    for (int i = 0; i < 3; i++) if (i < uRings) outer = max(outer, uRingRadii[i]);
    return outer;
}

/**
 * The part of the ray from the camera to the scene that lies in the slab 0..uFogH above the circle
 * and within the column of the given radius around it.
 */
bool column(float radius, out vec3 dir, out float t0, out float t1) {
    vec3 end = viewPos(texture(uDepth, v_uv).r);
    dir = normalize(end);
    float dy = abs(dir.y) < 1e-4 ? 1e-4 : dir.y;
    float ta = -uRo.y / dy, tb = (uFogH - uRo.y) / dy;
    float a = max(dot(dir.xz, dir.xz), 1e-8), b = dot(uRo.xz, dir.xz);
    float disc = b * b - a * (dot(uRo.xz, uRo.xz) - radius * radius);
    if (disc < 0.0) return false;
    t0 = max(max(0.0, min(ta, tb)), (-b - sqrt(disc)) / a);
    t1 = min(min(length(end), max(ta, tb)), (-b + sqrt(disc)) / a);
    return t1 > t0;
}

void main() {
    if (uPass == 2) {
        fragColor = texture(uSrc, v_uv);
        return;
    }

    if (uPass == 0) {
        float depth = texture(uDepth, v_uv).r;
        if (depth >= 1.0) discard;
        vec3 rel = viewPos(depth) + uRo;
        if (abs(rel.y) > 0.35 || max(abs(rel.x), abs(rel.z)) > uMapHalf) discard;
        if (uThinY > -1.0e8) {
            // Something standing on the pattern (with entities) hides it there.
            float ent = min(texture(uDepthEnt, v_uv).r, min(texture(uDepthEnt, v_uv + vec2(uDepthTexel.x, 0.0)).r,
                    texture(uDepthEnt, v_uv + vec2(0.0, uDepthTexel.y)).r));
            if (ent < depth && (viewPos(ent) + uRo).y - rel.y > uThinY) discard;
        }
        vec4 m = mapAt(rel.xz, 0.0);
        fragColor = vec4(uColor * (m.r * 1.6 + m.b * 1.3 + m.g * 0.3) * strength() * uFade, 1.0);
        return;
    }

    float outer = outerRadius();
    vec3 dir;
    float t0, t1;
    if (!column(outer + 3.0, dir, t0, t1)) discard;
    float jitter = fract(sin(dot(floor(v_uv * uRes), vec2(12.9898, 78.233)) + uTime) * 43758.5453);

    if (uPass == 3) {
        // Light rising from the pattern and its rings, thinning with height; a pulse climbs after the drawing.
        float light = 0.0;
        float dt = (t1 - t0) / 12.0;
        for (int i = 0; i < 12; i++) {
            vec3 pos = uRo + dir * (t0 + (float(i) + jitter) * dt);
            float r = length(pos.xz);
            float rings = 0.0;
            for (int k = 0; k < 3; k++) if (k < uRings) rings += exp(-abs(r - uRingRadii[k]) * 3.0);
            vec4 m = mapAt(pos.xz, 4.0);
            float swirl = 0.75 + 0.25 * sin(atan(pos.z, pos.x) * float(3 + uFigure) + uTime * 1.5 + pos.y);
            float pulse = uSeq >= 0.0 ? exp(-abs(pos.y - mod(uSeq, 4.0) / 4.0 * uFogH) * 3.0) : 0.0;
            light += (m.g + 0.5 * m.r + 0.35 * rings * uDraw) * (1.0 + pulse) * swirl
                    * exp(-pos.y / (uFogH * 0.35));
        }
        fragColor = vec4(uColor * light * dt * 0.1 * (0.5 + uReson) * strength() * uFade, 1.0);
        return;
    }

    // uPass == 1: fog, premultiplied, front to back.
    vec4 acc = vec4(0.0);
    float dt = (t1 - t0) / float(uSteps);
    for (int i = 0; i < 64; i++) {
        if (i >= uSteps || acc.a > 0.98) break;
        vec3 pos = uRo + dir * (t0 + (float(i) + jitter) * dt);
        float r = length(pos.xz);
        float density = uFog * exp(-pos.y / (uFogH * 0.45)) * smoothstep(outer + 2.5, outer * 0.5, r)
                * (0.7 + 0.3 * sin(r * 1.7 - uTime * 0.8 + pos.y));
        float a = 1.0 - exp(-density * dt * 0.06);
        vec3 c = uColor * (0.2 + mapAt(pos.xz, 5.0).g * uDraw);
        acc += (1.0 - acc.a) * vec4(c * a, a);
    }
    fragColor = acc * uFade;
}
