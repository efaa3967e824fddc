#version 150 core

// Квад на весь вьюпорт: in_vertex в -1..1, v_uv в 0..1 по вьюпорту.
in vec2 in_vertex;

out vec2 v_uv;

void main() {
    v_uv = in_vertex * 0.5 + 0.5;
    gl_Position = vec4(in_vertex, 0.0, 1.0);
}
