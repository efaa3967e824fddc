#version 150 core

// Карта узора круга: квадрат ±uMapHalf блоков вокруг центра, x — dx, y — dz.
// r — линии колец и фигуры, g — мягкое свечение вокруг них, b — руны.
uniform vec2  uMapRes;
uniform float uMapHalf;
uniform float uTime;
uniform float uReson;
uniform int   uFigure;      // 0 розетка, 1 плетение, 2 солнце, 3 звёздная сеть, 4 пентаграмма
uniform int   uRings;
uniform float uRingRadii[3];
uniform int   uPhase;
uniform float uPhaseT;
uniform float uDraw;        // 0..1, круг чертится
uniform float uSeq;         // -1 пока чертится, потом секунды
uniform int   uRuneCount;
uniform vec4  uRunes[64];   // (dx, dz, kind, cost)
uniform sampler2D uRuneTex; // атлас 3x3 клетки, kind 0..8

out vec4 fragColor;

const float TAU = 6.2831853;
const float RUNE_SIZE = 0.8;

float segment(vec2 p, vec2 a, vec2 b) {
    vec2 pa = p - a, ba = b - a;
    return length(pa - ba * clamp(dot(pa, ba) / dot(ba, ba), 0.0, 1.0));
}

vec2 onCircle(float turn, float radius) {
    return vec2(cos(turn * TAU), sin(turn * TAU)) * radius;
}

/** Distance in blocks to the lines of the figure of radius R. */
float figure(vec2 q, float R) {
    float d = 1e9;
    if (uFigure == 0) {
        d = abs(length(q) - R * 0.5);
        for (int k = 0; k < 6; k++) d = min(d, abs(length(q - onCircle(float(k) / 6.0, R * 0.5)) - R * 0.5));
    } else if (uFigure == 1) {
        float r = length(q), a = atan(q.y, q.x);
        float mid = R * 0.6, amp = R * 0.18 * sin(7.0 * a);
        d = min(abs(r - mid - amp), abs(r - mid + amp));
    } else if (uFigure == 2) {
        d = abs(length(q) - R * 0.3);
        for (int k = 0; k < 12; k++) {
            vec2 dir = onCircle(float(k) / 12.0, 1.0);
            d = min(d, segment(q, dir * R * 0.36, dir * R * (k % 2 == 0 ? 0.95 : 0.7)));
        }
    } else {
        int n = uFigure == 3 ? 8 : 5, skip = uFigure == 3 ? 3 : 2;
        for (int k = 0; k < 8; k++) {
            if (k >= n) break;
            d = min(d, segment(q, onCircle(float(k) / float(n) + 0.25, R * 0.95),
                    onCircle(float(k + skip) / float(n) + 0.25, R * 0.95)));
        }
    }
    return d;
}

void main() {
    vec2 p = (gl_FragCoord.xy / uMapRes * 2.0 - 1.0) * uMapHalf;
    float r = length(p);

    float outer = 0.0;
    for (int i = 0; i < 3; i++) if (i < uRings) outer = max(outer, uRingRadii[i]);

    float width = 0.07 + 0.06 * uReson;
    float d = 1e9;
    for (int i = 0; i < 3; i++) if (i < uRings) d = min(d, abs(r - uRingRadii[i]));

    // From phase 2 on the figure turns faster.
    float spin = uTime * (uPhase >= 2 ? 0.12 : 0.03);
    vec2 q = mat2(cos(spin), sin(spin), -sin(spin), cos(spin)) * p;
    d = min(d, figure(q, outer));

    // Drawn in clockwise from the north as uDraw goes 0 -> 1, with a bright pen at the front.
    float turn = fract(0.25 - atan(p.y, p.x) / TAU);
    float drawn = smoothstep(turn - 0.01, turn, uDraw);
    float pen = uDraw < 1.0 ? exp(-abs(turn - uDraw) * 80.0) * exp(-d * 4.0) : 0.0;

    float lines = (1.0 - smoothstep(width * 0.5, width, d)) * drawn + pen;
    float glow = exp(-d * 1.6) * drawn;

    // After the drawing a wave runs outward; a new phase flashes.
    if (uSeq >= 0.0) glow += 0.6 * exp(-abs(r - mod(uSeq * 1.5, outer + 3.0)) * 2.5) * drawn;
    float strength = (0.7 + 0.6 * uReson) * (1.0 + 0.12 * float(uPhase)) * (1.0 + exp(-uPhaseT * 2.0) * float(uPhase > 0));

    float runes = 0.0;
    for (int i = 0; i < 64; i++) {
        if (i >= uRuneCount) break;
        vec4 rune = uRunes[i];
        vec2 local = (p - rune.xy) / RUNE_SIZE + 0.5;
        if (any(lessThan(local, vec2(0.0))) || any(greaterThan(local, vec2(1.0)))) continue;
        int kind = int(rune.z);
        vec4 cell = textureLod(uRuneTex, (vec2(kind % 3, kind / 3) + local) / 3.0, 0.0);
        // Runes light up in the order of their cost while the circle is drawn.
        runes += cell.a * dot(cell.rgb, vec3(0.333)) * smoothstep(rune.w / 255.0, rune.w / 255.0 + 0.02, uDraw);
    }

    fragColor = vec4(clamp(vec3(lines, glow, runes) * strength, 0.0, 1.0), 1.0);
}
