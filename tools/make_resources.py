#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources.

Packs (/math, /car_data, /garage, /track, /gfx) share one format, big-endian:
an int count, then for each entry an int length and that many bytes. Inside an
entry, Engine.readInt reads an int, readInts/readShorts/readBytes a count and
that many values. The sprite sheets in /gfx are blank placeholders in
GfxHelper's format (little-endian): plain boxes or nothing, no drawing. /text is
the placeholder text table: one empty line per text id.
"""
import math, os, struct

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


class Entry:
    def __init__(self):
        self.b = bytearray()

    def int(self, v):
        self.b += struct.pack(">i", v)
        return self

    def ints(self, vs):
        self.int(len(vs))
        for v in vs:
            self.int(v)
        return self


def write_pack(name, entries):
    data = bytearray(struct.pack(">i", len(entries)))
    for e in entries:
        raw = e.b if isinstance(e, Entry) else e
        data += struct.pack(">i", len(raw)) + raw
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def math_pack():
    cos = Entry().int(1025)
    for i in range(1025):
        cos.b += struct.pack(">h", round(4096 * math.cos(i * math.pi / 2048)))
    atan = Entry().int(513)
    for i in range(513):
        # atan(i/512) in 4096 steps a turn, halved to fit a byte
        atan.b += bytes([min(255, round(math.atan(i / 512) * 4096 / (2 * math.pi) / 2))])
    write_pack("math", [cos, atan, Entry().int(0)])


def car_pack():
    entries = []
    for k in range(8):
        top = 5120 + 128 * (k % 4) + (1024 if k == 4 else 0)
        e = Entry()
        e.int(top).int(5)
        e.ints([1000, 2000, 3000, 4000])               # gear thresholds
        e.ints([1500, 1150, 850, 600, 420 - 10 * k])    # acceleration per gear
        e.int(-3600)                                   # brake rate
        e.int(3)                                       # lean frame range
        e.int(-300).int(300)                           # lateral velocity range
        e.ints([1500, 3000]).ints([600, 500, 400])     # lateral accel by speed step
        e.int(900).int(400)                            # lateral damping, counter-steer boost
        e.int(-64).int(64)                             # heading range
        e.ints([1000, 2000, 3000, 4000])               # steer speeds
        e.ints([260, 240, 220, 200, 180])              # steer rates
        e.ints([48, 48, 44, 40, 36])                   # slide angles
        e.ints([-200, -250, -300, -350, -400])         # slide loss low
        e.ints([-600, -700, -800, -900, -1000])        # slide loss high
        e.int(110)                                     # spin-out speed, km/h
        e.int(400).int(20).int(30).int(200)            # spin lateral max, accel, recovery, heading max
        e.int(0)
        e.ints([200] * 13)                             # width per frame
        e.int(900)                                     # length
        e.ints([])
        e.int(20).int(80).int(800)                     # turn assist min, max, time
        entries.append(e)
    write_pack("car_data", entries)
    garage = Entry()
    for k in range(8):
        garage.b += struct.pack(">ii", 20000 + 5000 * k, k)   # price, slot
        garage.int(20 + 5 * k)                                # armor
    write_pack("garage", [garage])


def track_pack():
    main = []
    for length, curve in [(12, 0), (14, 400), (8, 0), (10, -300), (10, 150), (8, -520),
                          (14, 0), (12, 280), (10, -200), (12, 0), (10, 460), (16, 0), (14, -160), (10, 0)]:
        main += [curve] * length
    n = len(main)
    hills = [round(260 * math.sin(2 * math.pi * i / 40)) if 60 <= i < 100 else 0 for i in range(n)]
    flags = [0] * n
    flags[112] = 1                          # jump ramp
    flags[114] = flags[115] = 2             # gap: a car on the ground falls
    for i in range(112, 117):
        flags[i] |= 32                      # no curve pull over the jump
    start, rejoin = 44, 74
    branch = main[start:rejoin]
    branch = [-150] * 5 + branch[5:]         # leaves to the right
    e = Entry().int(4).int(512).int(2)
    e.ints(main).ints(hills).ints(flags).int(0).int(0).int(0)
    e.ints(branch).ints(hills[start:rejoin]).ints([0] * len(branch)).int(start).int(rejoin).int(1)
    # rangeTable / offsetTable rows: index, lateral min, max, height min, max
    rows = [(130, -1024, 0, 0, 0), (131, -512, 512, 0, 0), (132, -700, -200, 0, 100),
            (133, 200, 700, 0, 100), (134, -1024, 1024, 0, 400), (135, -200, 200, 0, 100), (136, 0, 1024, 0, 0)]
    tables = Entry().int(137).int(len(rows))
    for r in rows:
        for v in r:
            tables.int(v)
    # units: mode, road, segment, lane, kind, targetType, step, offset, targetOffset, effectId,
    # slowPercent, damageFactor, poisonAmount, bits (1 poison, 2 piercing, 4 reverse, 8 blocked),
    # knockback, targetMode
    units = [
        (0, 0, 20, 1, 0, -1, 0, 0, 0, -1, 0, -1, 0, 0, -1, -1),
        (0, 0, 64, 2, 1, -1, 0, 0, 0, -1, 0, -1, 0, 0, -1, -1),
        (0, 0, 88, 0, 4, -1, 0, 0, 0, -1, 0, -1, 0, 0, -1, -1),
        (0, 0, 124, 3, 5, -1, 0, 0, 0, -1, 0, -1, 0, 0, -1, -1),
        (0, 0, 150, 1, 6, -1, 0, 0, 0, -1, 0, -1, 0, 0, -1, -1),
        (2, 0, 30, 2, 0, 124, 0, 0, 0, -1, 0, -1, 0, 0, -1, -1),
        (3, 0, 52, 0, 0, 130, 0, 0, 0, -1, 0, 30, 0, 0, -1, -1),
        (3, 0, 80, 1, 0, 131, 0, 0, 0, -1, 0, -1, -40, 1, -1, -1),
        (3, 0, 104, 3, 0, 136, 0, 0, 0, -1, 0, -1, 0, 0, -1, -1),
        (4, 0, 96, 0, 0, 132, 0, 0, 0, -1, 50, -1, 0, 0, 20, -1),
        (4, 0, 140, 1, 0, 134, 0, 0, 0, 3, 0, -1, 0, 0, -1, -1),
        (4, 0, 156, 2, 0, 133, 0, 0, 0, 2, 0, -1, 0, 2, -1, -1),
        (4, 1, 12, 1, 0, 135, 0, 0, 0, 1, 0, -1, 0, 4, -1, 0),
    ]
    ue = Entry().int(len(units))
    for u in units:
        for v in u:
            ue.int(v)
    write_pack("track", [e, tables, ue])


def le16(v):
    return struct.pack("<H", v & 0xFFFF)


def sheet(boxes, chars, palettes):
    """boxes: (w, h, colour number from 1); chars: per char a list of frames (glyph, x, y), glyph -1
    none; palettes: per palette its RGB565 colours, behind the transparent entry 0."""
    glyphs = [(0, 10, 0)] + boxes          # glyph 0 is empty: it only lends its height
    frames = [f for c in chars for f in c]
    b = bytearray(struct.pack("<i", 0)) + le16(len(glyphs))
    b += bytes(g[0] for g in glyphs) + bytes(g[1] for g in glyphs)
    b += le16(len(frames))
    b += bytes(f[0] + 1 for f in frames)
    b += bytes(f[1] & 0xFF for f in frames) + bytes(f[2] & 0xFF for f in frames) + bytes(len(frames))
    b += le16(len(chars)) + bytes(len(c) for c in chars)
    b += le16(1) + bytes([0, 1, 0, 0, 0])   # one animation frame: tile 0
    b += le16(1) + bytes([1])               # one sequence of it
    size = 1 + len(palettes[0])
    b += struct.pack("<i", 0x1000000) + le16(0x6505) + bytes([len(palettes), size])
    for p in palettes:
        b += le16(0xF81F) + b"".join(le16(c) for c in p)
    b += le16(0x64F0)                       # runs: the index in the low bits, the extra count above
    shift = (size - 1).bit_length()
    for w, h, colour in glyphs:
        runs, left = bytearray(), w * h
        while left > 0:
            n = min(left, 256 >> shift)
            runs.append((n - 1) << shift | colour)
            left -= n
        b += le16(len(runs)) + runs
    return bytes(b)


def box(w, h):
    return [(0, -(w // 2), -h)]


def gfx_pack():
    blank = lambda n: [[] for _ in range(n)]
    font = sheet([(5, 8, 1)], [[(-1, 4, -8), (-1, 0, 2)], [(-1, 7, -8), (0, 0, -8)]], [[0xFFFF], [0xFFE0]])
    cars = sheet([(96, 40, 1), (96, 40, 2), (96, 40, 3)], [box(96, 40), [(1, -48, -40)], [(2, -48, -40)]] + blank(3),
                 [[0xC000, 0x001F, 0x6000]])
    player = sheet([(96, 40, 1)], [box(96, 40)] * 13, [[0x001F]])
    cursor = sheet([(200, 16, 1)], blank(11) + [[(0, -100, -3)]], [[0x0010]])
    shots = sheet([(6, 6, 1)], [box(6, 6)] * 3, [[0xFFE0]])
    icons = sheet([(4, 4, 1)], [box(4, 4)] * 8, [[0xFC00]])
    flames = sheet([(8, 10, 1)], [[(0, -4, 0)]] * 23, [[0xFC00], [0x041F]])
    markers = sheet([(8, 8, 1), (8, 8, 2), (8, 8, 3)], blank(103) + [box(8, 8), [(1, -4, -8)], [(2, -4, -8)]],
                    [[0xFFE0, 0xC618, 0xC340]])
    sweep = sheet([(40, 12, 1)], [box(40, 12)], [[0x07FF]])
    none = sheet([], blank(22), [[0]])
    # 0 font, 1 scaled cars, 2 player, 3 shadow, 4 sweep, 5 cursor, 6 particle sprites,
    # 7 alt particle sprites, 8 shots, 9 icons, 10 flames, 11 position markers
    write_pack("gfx", [font, cars, player, none, sweep, cursor, none, none, shots, icons, flames, markers])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    math_pack()
    car_pack()
    track_pack()
    gfx_pack()
    with open(os.path.join(OUT, "text"), "w") as f:
        f.write("\n" * 400)
